/*
 * Holds process-wide base URLs and an ad id that are assigned elsewhere, and builds the ad-list
 * endpoint by joining URL_API and a relative path with exactly one slash between them.
 */
package com.yg.duliao.classes;

public class GlobalVar {
    public static String URL_API;

    public static String URL_APP;
    public static String SPLASH_AD_ID;

    private static String appendUrl(String url){
        String lastchar = URL_API.substring(URL_API.length() - 1);
        if(lastchar.charAt(0)=='/')
            return  URL_API + url;
        else
            return  URL_API+"/"+url;
    }

    public static String getAdsUrl(){
        return appendUrl("app/ads/list");
    }
}
