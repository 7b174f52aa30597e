/*
 * Fetches the base API address and stores it for later requests. run builds a GET to the server
 * URL plus an API path, both read from string resources, and sends it through HttpRequest.
 * saveBaseUri then writes the reply's base_api_url field to AppPreferences, where VersionChecker
 * reads it with getBaseUri. The call blocks for up to the 15-second timeouts, and every error is
 * printed and dropped.
 */
package com.belvivio.applock.config;

import com.belvivio.applock.R;
import com.belvivio.applock.http.HttpRequest;
import com.belvivio.applock.http.NameValuePair;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class BaseUriFetcher implements Runnable {

    String response = "", apiUrl = "", appName = "";
    boolean cancelled = false;

    /**
     * Leaves the stored URI unchanged when the reply is empty (which is also what HttpRequest
     * returns on failure), is not valid JSON, or has no base_api_url key.
     */
    void saveBaseUri(String response){
        try{
            if(response != null && !response.equalsIgnoreCase("")) {

                JSONObject mainObject = new JSONObject(response);
                if(mainObject.has("base_api_url")){
                    AppPreferences.setBaseUri(MyApplication.getAppContext(), mainObject.getString("base_api_url"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try{
            String mainUrl = MyApplication.getAppContext().getResources().getString(R.string.API_SERVER_URL);
            // The list stays empty, so doGet adds only a bare "?" to the URL.
            ArrayList<NameValuePair> mParams=new ArrayList();
            String apiName = MyApplication.getAppContext().getResources().getString(R.string.get_base_uri_api);

            ArrayList<NameValuePair> headers = new ArrayList<>();
            headers.add(new NameValuePair("Content-Type", "application/json"));
            HttpRequest hr=new HttpRequest(MyApplication.getAppContext());
            hr.setConnectTimeout(15);
            hr.setReadTimeout(15);
            hr.setWriteTimeout(15);
            hr.setUrl(mainUrl + apiName);
            hr.setHeaders(headers);
            hr.setQueryParams(mParams);
            hr.setMediaType(HttpRequest.JSON_TYPE);
            hr.setLogEnabled(true);
            hr.setMethod("get");
            // Nothing in this class sets cancelled. When it is true, the request is built but
            // never sent.
            if (!cancelled) {
                response=hr.execute();

                saveBaseUri(response);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
