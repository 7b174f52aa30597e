/*
 * Fetches version and ad settings and stores them as JSON. run builds the URL from the base URI
 * that BaseUriFetcher saved, then the version-data API path, a slash and the app string. It sends
 * one blocking GET through HttpRequest. saveVersionInfo parses the reply into AppConfig with Gson,
 * stamps the fetch time and stores the result again as JSON. Any failure is printed and leaves the
 * stored data unchanged.
 */
package com.belvivio.applock.config;

import com.google.gson.Gson;
import com.belvivio.applock.R;
import com.belvivio.applock.http.HttpRequest;
import com.belvivio.applock.http.NameValuePair;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;

public class VersionChecker implements Runnable {

    String response = "", apiUrl = "", appName = "";
    boolean cancelled = false;

    void saveVersionInfo(String response){
        try{
            if(response != null && !response.equalsIgnoreCase("")) {

                Gson gson = new Gson();
                // Gson builds the object through AppConfig's no-arg constructor, so fields missing
                // from the reply keep their defaults. Malformed JSON throws, and the catch below
                // absorbs it.
                AppConfig configData =  gson.fromJson(response, AppConfig.class);
                // Uses local time and overwrites any lastUpdated value the server sent.
                configData.lastUpdated = System.currentTimeMillis();
                AppPreferences.setAppVersionData(MyApplication.getAppContext(), gson.toJson(configData));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try{
            // This local apiUrl shadows the field, so the field keeps its empty value.
            String apiUrl = AppPreferences.getBaseUri(MyApplication.getAppContext());

            ArrayList<NameValuePair> mParams=new ArrayList();
            String apiName = MyApplication.getAppContext().getResources().getString(R.string.get_version_data_api);

            ArrayList<NameValuePair> headers = new ArrayList<>();
            headers.add(new NameValuePair("Content-Type", "application/json"));
            HttpRequest httpRequest=new HttpRequest(MyApplication.getAppContext());
            httpRequest.setConnectTimeout(15);
            httpRequest.setReadTimeout(15);
            httpRequest.setWriteTimeout(15);
            // The parts are joined with no separator except the one slash. For example, base B,
            // name N and app A give BN/A, so B must end where N can follow directly.
            httpRequest.setUrl(apiUrl + apiName + "/" + MyApplication.getAppContext().getResources().getString(R.string.app_string));
            httpRequest.setHeaders(headers);
            httpRequest.setQueryParams(mParams);
            httpRequest.setMediaType(HttpRequest.JSON_TYPE);
            httpRequest.setLogEnabled(true);
            httpRequest.setMethod("get");
            if (!cancelled) {
                response=httpRequest.execute();
                saveVersionInfo(response);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
