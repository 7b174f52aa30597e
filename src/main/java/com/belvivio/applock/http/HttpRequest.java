/*
 * A configurable one-shot HTTP call built on OkHttp. The caller sets the URL, method, headers,
 * params, media type and timeouts, then calls execute. execute picks one of five private senders
 * based on the method string. Each sender builds a fresh client with the current timeouts, adds
 * the headers, sends synchronously and returns the body text. get puts the params in the query
 * string. post, put and delete send them as multipart parts, and plain-post sends them as plain
 * text or a JSON object. Errors are printed and become an empty string, so callers cannot tell a
 * failure from an empty reply.
 */
package com.belvivio.applock.http;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.belvivio.applock.util.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpRequest {
    /**
     * doPlainPost compares mediaType against these two constants with equals to choose between a
     * text body and a JSON body.
     */
    public static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType JSON_TYPE = MediaType.parse("text/json; charset=utf-8");


    /**
     * Must be set before execute for post, put, delete and plain-post. doGet never reads it.
     */
    MediaType mediaType;

    /**
     * The setters store the caller's list itself, so the caller's objects are shared. doPlainPost
     * rewrites null values in them.
     */
    ArrayList<NameValuePair> queryParams = new ArrayList<>();
    ArrayList<NameValuePair> headers = new ArrayList<>();
    /**
     * execute recognizes only the exact lowercase strings get, post, put, delete and plain-post.
     * Any other value sends nothing and returns "".
     */
    String method = "get";
    String url = "";

    boolean logEnabled = true;
    /**
     * Timeouts are in seconds. Each send applies them to the client it builds.
     */
    int connectTimeout = 15, readTimeout = 15, writeTimeout = 15;
    Context context;

    public HttpRequest(Context context) {
        this.context = context;
    }

    /**
     * Sends the params as a query string on url and returns the body text.
     */
    private String doGet () throws MalformedURLException {

        String fullURL = "";

        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        String submitParams = "";
        // Each pair adds "&name=value", and replaceFirst then drops the leading ampersand. For
        // example, pairs (a,1) and (b,2) build "&a=1&b=2", which becomes "a=1&b=2", so the request
        // goes to url?a=1&b=2.
        for(NameValuePair node: queryParams){
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");
        fullURL = url + "?" + submitParams;


        Request.Builder builder = new Request.Builder();
        // GET request
        builder.get();

        for(NameValuePair header : headers){
            builder.addHeader(header.name, header.value);
        }
        // A malformed URL throws here, outside the try below, and execute catches it.
        builder.url(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL);
                AppUtils.logError("request method: " + method);
            }

            // execute blocks the calling thread until the reply arrives or a timeout fires.
            Response response = okClient.newCall(builder.build()).execute();

            // The body is read whatever the status code, so an error reply comes back as ordinary
            // text.
            responseString = response.body().string();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.code());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends the params as multipart form parts to the bare url and returns the body text.
     */
    private String doPost() throws MalformedURLException {

        String fullURL = "";

        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        // The part type comes from mediaType, so it must not be null here.
        formBuilder.setType(mediaType);

        String submitParams = "";
        for(NameValuePair node: queryParams){
            formBuilder.addFormDataPart(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        // In this method submitParams is used only in the log line. The request itself carries no
        // query string.
        submitParams = submitParams.replaceFirst("&", "");

        MultipartBody formBody = formBuilder.build();

        fullURL = url;

        Request.Builder builder = new Request.Builder();

        for(NameValuePair header : headers){
            builder.addHeader(header.name, header.value);
        }
        // POST body
        builder.post(formBody);
        builder.url(new URL(fullURL));

        Request request = builder.build();

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            Response response = okClient.newCall(request).execute();

            responseString = response.body().string();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.code());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Works like doPost but sends the multipart body with PUT.
     */
    private String doPut() throws MalformedURLException {

        String fullURL = "";

        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(mediaType);

        String submitParams = "";
        for(NameValuePair node: queryParams){
            formBuilder.addFormDataPart(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");

        MultipartBody formBody = formBuilder.build();

        fullURL = url;

        Request.Builder builder = new Request.Builder();

        for(NameValuePair header : headers){
            builder.addHeader(header.name, header.value);
        }
        // PUT body
        builder.put(formBody);
        builder.url(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }
            Response response = okClient.newCall(builder.build()).execute();
            responseString = response.body().string();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.code());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Works like doPost but sends the multipart body with DELETE, because OkHttp's delete accepts
     * a request body.
     */
    private String doDelete() throws MalformedURLException {

        String fullURL = "";

        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        formBuilder.setType(mediaType);

        String submitParams = "";
        for(NameValuePair node: queryParams){
            formBuilder.addFormDataPart(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");

        MultipartBody formBody = formBuilder.build();

        fullURL = url;

        Request.Builder builder = new Request.Builder();

        for(NameValuePair header : headers){
            builder.addHeader(header.name, header.value);
        }
        // DELETE body
        builder.delete(formBody);
        builder.url(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            Response response = okClient.newCall(builder.build()).execute();

            responseString = response.body().string();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.code());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends the params as one body that is not multipart. With TEXT_TYPE the body is the joined
     * "a=1&b=2" string. With JSON_TYPE it is a JSON object of the same pairs, such as
     * {"a":"1","b":"2"}.
     */
    private String doPlainPost() throws MalformedURLException {

        String fullURL = "";

        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder formBuilder = new MultipartBody.Builder();
        Map param = new HashMap();

        String submitParams = "";
        for(NameValuePair node: queryParams){
            // Turns a null value into "" in the caller's pair, so both the form part and the JSON
            // entry get an empty string.
            if(node.value == null)
                node.value = "";

            formBuilder.addFormDataPart(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;

            // If two pairs share a name, the map keeps the last value, while the text body keeps
            // both. Because the map is a HashMap, the key order in the JSON may differ from the
            // list order.
            param.put(node.name, node.value);
        }
        submitParams = submitParams.replaceFirst("&", "");

        RequestBody formBody = null;

        if(mediaType.equals(TEXT_TYPE)){
            formBody = RequestBody.create(mediaType, submitParams);
        }
        else if(mediaType.equals(JSON_TYPE)){
            JSONObject jsonObject = new JSONObject(param);
            formBody = RequestBody.create(mediaType, jsonObject.toString());
        }


        fullURL = url;

        Request.Builder builder = new Request.Builder();

        for(NameValuePair header : headers){
            builder.addHeader(header.name, header.value);
        }
        builder.post(formBody);
        builder.url(new URL(fullURL));

        Request request = builder.build();

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            Response response = okClient.newCall(request).execute();

            responseString = response.body().string();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.code());
                AppUtils.logError("response: " + responseString);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Any exception from a sender, including a malformed URL, is printed here and the method
     * returns "".
     */
    public String execute() {
        String data = "";

        try{
            if (method.equals("get")) {
                data = doGet();
            }
            else if (method.equals("post")) {
                data = doPost();
            }
            else if (method.equals("put")) {
                data = doPut();
            }
            else if (method.equals("delete")) {
                data = doDelete();
            }
            else if (method.equals("plain-post")) {
                data = doPlainPost();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
        }

        return data;
    }


    /**
     * Takes effect the next time execute builds a client.
     */
    public void setConnectTimeout(int seconds) {
        this.connectTimeout = seconds;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setQueryParams(ArrayList<NameValuePair> queryParams) {
        this.queryParams = queryParams;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setReadTimeout(int seconds) {
        this.readTimeout = seconds;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHeaders(ArrayList<NameValuePair> headers) {
        this.headers = headers;
    }

    public void setWriteTimeout(int seconds) {
        this.writeTimeout = seconds;
    }
}
