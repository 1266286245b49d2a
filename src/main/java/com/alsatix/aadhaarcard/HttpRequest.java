/*
 * Mutable carrier passed between the screen and the status client, used both as the outgoing
 * request (URL, method, action, form parameters) and as the returned result (bitmap, response
 * text, form date, action and next URLs). It has no logic beyond accessors and toQueryString,
 * which URL-encodes the parameters.
 */
package com.alsatix.aadhaarcard;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Defaults to POST until setMethod changes it.
     */
    private String method = "POST";
    /**
     * Parameter names are unique: adding a name again overwrites the earlier value.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private String sessionId;
    private String token;
    private String actionUrl;
    private String nextUrl;
    private String url;
    private String referer;
    /**
     * Names the kind of work, such as drawCaptcha or aadhaar_status; the task checks it to choose
     * what to do.
     */
    private String action;
    private String cookie;
    private String payload;
    private Bitmap bitmap;
    private String formDate;
    private String responseText;
    private String encoding;
    private String captchaText;
    /**
     * The folder to save a download in; once saved, the path of the saved file.
     */
    private String filePath;

    public HttpRequest() {
    }

    public String getUrl() {
        return url;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * Returns the map held by this object, so changes made by the caller alter this request.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setToken(String token) {
        this.token = token;

    }

    /**
     * Removes every parameter, letting the object be reused for another request.
     */
    public void clearParams() {
        params.clear();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setEncoding(String encoding){
        this.encoding = encoding;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }


    /**
     * Joins parameters as name=value with & between pairs; only values are encoded, in UTF-8, and
     * the order follows HashMap iteration, so it is not fixed. Example: dateTime set to 01/02/2020
     * 10:20:30 gives dateTime=01%2F02%2F2020+10%3A20%3A30. An empty map gives an empty string.
     */
    public String toQueryString() {

        StringBuilder queryStringBuilder = new StringBuilder();
        for(String key : params.keySet()){
            String encodedValue = null;
            try {
                encodedValue = URLEncoder.encode(params.get(key), "UTF-8");
            }catch (UnsupportedEncodingException exception){
                exception.printStackTrace();
            }

            // Adds & only before the second and later pairs, so there is no leading or trailing
            // separator.
            if (queryStringBuilder.length() > 0)
                queryStringBuilder.append("&");
            queryStringBuilder.append(key + "=" + encodedValue);
        }
        return queryStringBuilder.toString();
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public String getEncoding(){
        return encoding;
    }

    public void setFormDate(String formDate) {
        this.formDate = formDate;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getFormDate() {
        return formDate;
    }

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

}
