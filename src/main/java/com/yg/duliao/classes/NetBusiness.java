/*
 * Turns the raw string from NetUtils.HttpResult into a parsed JSON envelope. When the body's code
 * is 0, its data field goes to the suc overload chosen by the constructor's dataType. A different
 * code, a missing field or a parse failure sends the raw string to error instead. Subclasses
 * override the suc overload that matches their dataType and must implement error.
 */
package com.yg.duliao.classes;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetBusiness implements NetUtils.HttpResult {
    private static final String TAG = NetBusiness.class.getName();
    private final int dataType;
    public static int DATA_TYPE_JSON_OBJECT = 1;
    public static int DATA_TYPE_JSON_ARRAY = 2;
    public static int DATA_TYPE_OBJECT = 3;
    public NetBusiness(int _dataType){
        dataType = _dataType;
    }
    @Override
    public void response(String string) {
        try{
            JSONObject object = new JSONObject(string);
            if(object.getInt("code")==0){
                if (dataType == DATA_TYPE_JSON_OBJECT) {
                    suc(object.getJSONObject("data"));
                } else if (dataType == DATA_TYPE_JSON_ARRAY) {
                    suc(object.getJSONArray("data"));
                } else {
                    // Any dataType other than 1 or 2 takes this path, and data is passed on as
                    // whatever type org.json parsed it into.
                    suc(object.get("data"));
                }
            }else{
                error(string);
            }
        }catch (JSONException e){
            Log.e(TAG, "NetBusiness::response" +
                    ".JSONException: ex=" + e.toString());
            error(string);
        }catch (Exception e){
            Log.e(TAG, "NetBusiness::response" +
                    ".Exception: ex=" + e.toString());
            error(string);
        }
    }

    public void suc(JSONArray data){

    }
    public void suc(JSONObject data){

    }
    public void suc(Object data) { }
    public abstract void error(String error);
}
