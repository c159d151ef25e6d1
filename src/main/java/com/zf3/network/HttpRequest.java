/*
 * Holds the settings of one outgoing HTTP request for other code to read and send: method, URL,
 * headers, parameters, body bytes, timeout, and SSL and redirect flags. Headers and parameters are
 * multi-maps from a name to a list of values, so adding the same name twice keeps both values in
 * order. Callers build it with a constructor and then the add and set methods, and the getters
 * return the stored state.
 */
package com.zf3.network;

import com.zf3.core.ZLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpRequest {
    enum Method {
        GET,
        POST,
        PUT
    }

    private URL requestUrl;
    private Method requestMethod;
    private HashMap headerMap, parameterMap;
    private byte[] body;
    private int timeoutMillis;
    private boolean ignoreSslErrorsEnabled, followRedirectsEnabled;

    /**
     * Appends value to the list stored under key, creating that list the first time the key is
     * used; adding X-A=1 then X-A=2 leaves [1, 2] under X-A.
     */
    private static void addToMultiMap(HashMap map, Object key, Object value) {
        List elements = (List) map.get(key);
        if (elements == null) {
            elements = new ArrayList();
            map.put(key, elements);
        }
        elements.add(value);
    }

    /**
     * Maps 0, 1 and 2 to GET, POST and PUT; any other id, such as -1 or 7, falls back to GET
     * instead of failing.
     */
    public static Method methodByMethodId(int methodId) {
        switch (methodId) {
            case 0:
                return Method.GET;
            case 1:
                return Method.POST;
            case 2:
                return Method.PUT;
        }

        return Method.GET;
    }

    public HttpRequest(Method method, String urlStr) {
        requestMethod = method;

        // A malformed URL is only logged, so the object is still built and url() returns null.
        try {
            requestUrl = new URL(urlStr);
        } catch(MalformedURLException e) {
            ZLog.errorWithException("Network", String.format("Malformed URL: %s", urlStr), e);
        }
    }

    public HttpRequest(int methodId, String urlStr) {
        this(methodByMethodId(methodId), urlStr);
    }

    public void addHeader(String key, String val) {
        // Created lazily, so headers() returns null until the first header is added.
        if (this.headerMap == null) {
            this.headerMap = new HashMap();
        }

        addToMultiMap(this.headerMap, key, val);
    }

    public void addParameter(String key, String val) {
        if (this.parameterMap == null) {
            this.parameterMap = new HashMap();
        }

        addToMultiMap(this.parameterMap, key, val);
    }

    public byte[] data() {
        return body;
    }

    public boolean followRedirects() {
        return followRedirectsEnabled;
    }

    public HashMap<String, List<String>> headers() {
        return headerMap;
    }

    public boolean ignoreSslErrors() {
        return ignoreSslErrorsEnabled;
    }

    public Method method() {
        return requestMethod;
    }

    public HashMap<String, List<String>> parameters() {
        return parameterMap;
    }

    public void setData(byte[] val) {
        body = val;
    }

    public void setFollowRedirects(boolean val) {
        followRedirectsEnabled = val;
    }

    public void setIgnoreSslErrors(boolean val) {
        ignoreSslErrorsEnabled = val;
    }

    public void setTimeout(int val) {
        timeoutMillis = val;
    }

    public int timeout() {
        return timeoutMillis;
    }

    public URL url() {
        return requestUrl;
    }
}
