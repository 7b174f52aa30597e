package com.belvivio.applock.http;

import android.content.Context;

import b.aa;
import b.ab;
import b.u;
import b.v;
import b.w;
import b.z;

import com.belvivio.applock.util.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Set the fields through the setters, then call execute(). Every failure, including an unknown
 * method or a malformed URL, returns "", so callers cannot tell failure from an empty body.
 */
public class HttpRequest {
    public static final u TEXT_TYPE = u.a("text/plain; charset=utf-8");
    public static final u JSON_TYPE = u.a("text/json; charset=utf-8");


    u mediaType;

    ArrayList<NameValuePair> queryParams = new ArrayList<>();
    ArrayList<NameValuePair> headers = new ArrayList<>();
    String method = "get";
    String url = "";

    boolean logEnabled = true;
    /**
     * All three timeouts are in seconds.
     */
    int connectTimeout = 15, readTimeout = 15, writeTimeout = 15;
    Context context;

    public HttpRequest(Context context) {
        this.context = context;
    }

    /**
     * Sends queryParams only in the URL; mediaType is not used here.
     */
    private String doGet () throws MalformedURLException {

        String fullURL = "";

        w okClient = new w()
                .y()
                .a(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .b(writeTimeout, TimeUnit.SECONDS)
                .a();

        String submitParams = "";
        // Names and values are appended without encoding, so they must already be valid in a URL.
        for(NameValuePair node: queryParams){
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        // Drops the leading separator: params a=1 and b=2 give "&a=1&b=2", then "a=1&b=2". With no
        // params the URL ends in a bare "?".
        submitParams = submitParams.replaceFirst("&", "");
        fullURL = url + "?" + submitParams;


        z.a_2 builder = new z.a_2();
        // GET request
        builder.a();

        for(NameValuePair header : headers){
            builder.b(header.name, header.value);
        }
        // This is outside the try, so a malformed URL reaches execute, which returns "".
        builder.a(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL);
                AppUtils.logError("request method: " + method);
            }

            ab response = okClient.a(builder.b()).a();

            responseString = response.e().d();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.b());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    private String doPost() throws MalformedURLException {

        String fullURL = "";

        w okClient = new w()
                .y()
                .a(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .b(writeTimeout, TimeUnit.SECONDS)
                .a();

        v.a_2 formBuilder = new v.a_2();
        formBuilder.a(mediaType);

        String submitParams = "";
        for(NameValuePair node: queryParams){
            formBuilder.a(node.name, node.value);
            // submitParams only feeds the log line; the values sent are those added to
            // formBuilder.
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");

        v formBody = formBuilder.a();

        // Parameters are not appended to the URL; the "?" form is only written to the log.
        fullURL = url;

        z.a_2 builder = new z.a_2();

        for(NameValuePair header : headers){
            builder.b(header.name, header.value);
        }
        // POST body
        builder.a(formBody);
        builder.a(new URL(fullURL));

        z request = builder.b();

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            ab response = okClient.a(request).a();

            responseString = response.e().d();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.b());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    private String doPut() throws MalformedURLException {

        String fullURL = "";

        w okClient = new w()
                .y()
                .a(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .b(writeTimeout, TimeUnit.SECONDS)
                .a();

        v.a_2 formBuilder = new v.a_2();
        formBuilder.a(mediaType);

        String submitParams = "";
        // As in doPost, submitParams is only for logging.
        for(NameValuePair node: queryParams){
            formBuilder.a(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");

        v formBody = formBuilder.a();

        fullURL = url;

        z.a_2 builder = new z.a_2();

        for(NameValuePair header : headers){
            builder.b(header.name, header.value);
        }
        // PUT body
        builder.c(formBody);
        builder.a(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }
            ab response = okClient.a(builder.b()).a();
            responseString = response.e().d();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.b());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    private String doDelete() throws MalformedURLException {

        String fullURL = "";

        w okClient = new w()
                .y()
                .a(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .b(writeTimeout, TimeUnit.SECONDS)
                .a();

        v.a_2 formBuilder = new v.a_2();
        formBuilder.a(mediaType);

        String submitParams = "";
        // As in doPost, submitParams is only for logging.
        for(NameValuePair node: queryParams){
            formBuilder.a(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;
        }
        submitParams = submitParams.replaceFirst("&", "");

        v formBody = formBuilder.a();

        fullURL = url;

        z.a_2 builder = new z.a_2();

        for(NameValuePair header : headers){
            builder.b(header.name, header.value);
        }
        // DELETE body
        builder.b(formBody);
        builder.a(new URL(fullURL));

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            ab response = okClient.a(builder.b()).a();

            responseString = response.e().d();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.b());
                AppUtils.logError("response: " + responseString);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends all queryParams as one body: the joined text for TEXT_TYPE, or a JSON object for
     * JSON_TYPE.
     */
    private String doPlainPost() throws MalformedURLException {

        String fullURL = "";

        w okClient = new w()
                .y()
                .a(connectTimeout, TimeUnit.SECONDS)
                .c(readTimeout, TimeUnit.SECONDS)
                .b(writeTimeout, TimeUnit.SECONDS)
                .a();

        v.a_2 formBuilder = new v.a_2();
        Map param = new HashMap();

        String submitParams = "";
        for(NameValuePair node: queryParams){
            // This writes into the caller's own NameValuePair objects, because setQueryParams
            // keeps the list itself.
            if(node.value == null)
                node.value = "";

            formBuilder.a(node.name, node.value);
            submitParams = submitParams + "&" + node.name + "=" + node.value;

            // With duplicate names the JSON body keeps only the last value, while the text body
            // and the log keep all of them.
            param.put(node.name, node.value);
        }
        submitParams = submitParams.replaceFirst("&", "");

        aa formBody = null;

        // mediaType must be set: null throws here and execute returns "". Any type other than
        // these two leaves formBody null.
        if(mediaType.equals(TEXT_TYPE)){
            formBody = aa.a(mediaType, submitParams);
        }
        else if(mediaType.equals(JSON_TYPE)){
            JSONObject jsonObject = new JSONObject(param);
            formBody = aa.a(mediaType, jsonObject.toString());
        }


        fullURL = url;

        z.a_2 builder = new z.a_2();

        for(NameValuePair header : headers){
            builder.b(header.name, header.value);
        }
        builder.a(formBody);
        builder.a(new URL(fullURL));

        z request = builder.b();

        String responseString = "";

        try{
            if(logEnabled) {
                AppUtils.logError("request url: " + fullURL + "?" + submitParams);
                AppUtils.logError("request method: " + method);
            }

            ab response = okClient.a(request).a();

            responseString = response.e().d();

            if(logEnabled) {
                AppUtils.logError("response code: " + response.b());
                AppUtils.logError("response: " + responseString);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return responseString;
    }

    public String execute() {
        String data = "";

        try{
            // Exact, case-sensitive match; any other value sends nothing and returns "".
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


    public void setConnectTimeout(int seconds) {
        this.connectTimeout = seconds;
    }

    public void setMediaType(u mediaType) {
        this.mediaType = mediaType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Keeps the caller's list rather than a copy; doPlainPost changes its elements.
     */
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
