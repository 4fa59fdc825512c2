/*
 * Runs HTTP requests on new background threads and reports back through callbacks. httpGet fetches
 * text with Apache HttpClient and passes the body to HttpResult, while getImageFromUrl decodes a
 * Bitmap from a 200 response and hands it to HttpResultImage. Callbacks run on the worker thread,
 * so a caller that updates views must switch threads itself. Failures are only logged, and no
 * callback is called for them.
 */
package com.yg.duliao.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetUtils {

    private static final String TAG = NetUtils.class.getName();
    private static final Map<String, String> headers =
            new HashMap<>();
    /**
     * Fills the shared map on the first call and returns that same mutable instance every time, so
     * changes a caller makes to it are seen by later callers.
     */
    public static Map<String, String> getDefaultHttpRequestHeader(){
        if(headers.isEmpty()){
            headers.put("Content-Type", "application/json");
            headers.put("Charset", "UTF-8");
        }
        return headers;
    }

    public static void httpGet(String url, Map<String, String> header, final HttpResult httpResult){
        new Thread(() -> {
            HttpClient client = new DefaultHttpClient();
            try{
                HttpParams params = client.getParams();
                HttpConnectionParams.setConnectionTimeout(params, 15000);// 请求超时
                HttpConnectionParams.setSoTimeout(params, 20000); // 读取超时
                // Redirects are not followed, so a 3xx response is handled as the final response.
                HttpClientParams.setRedirecting(params, false);
                HttpGet get = new HttpGet(url);
                if(header!=null){
                    Set<String> keys = header.keySet();
                    for(String key : keys){
                        get.setHeader(key, header.get(key));
                    }
                }
                HttpResponse response = client.execute(get);
                // UTF-8 is used only when the response names no charset. The status code is not
                // checked, so error bodies reach the callback too.
                String result = EntityUtils.toString(response.getEntity(), "utf-8");
                Log.i(TAG, "httpGet: url:"+url+", response:"+result);
                if(httpResult!=null)
                    httpResult.response(result);
            }catch (Exception e){
                Log.e(TAG, "httpGet: " +
                        "url:"+url +
                        ", ex:" + e.toString());
            }finally{
                // Shuts down this one-off client's connection manager whether the request
                // succeeded or failed.
                client.getConnectionManager().shutdown();
            }
        }).start();
    }

    public interface HttpResult {
        void response(String string);
    }

    public static void getImageFromUrl(final String urlPath, HttpResultImage httpResultImage) {
        new Thread(){
            @Override
            public void run(){
                try {
                    URL url = new URL(urlPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10*1000);
                    int code = conn.getResponseCode();
                    // Only a 200 status leads to a callback; any other code ends quietly.
                    // decodeStream returns null for data it cannot decode, and that null is passed
                    // on to the callback.
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        httpResultImage.response(bitmap);
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public interface HttpResultImage {
        void response(Bitmap image);
    }
}
