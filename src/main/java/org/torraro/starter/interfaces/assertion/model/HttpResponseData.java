/*
 * Captures an HTTP response in the form the assertion handlers read: status code as text, reason
 * phrase, body, headers and duration. It can be built field by field, through chained setters, or
 * from an Apache CloseableHttpResponse. That last constructor takes the body and duration from its
 * caller, since it does not read the entity itself.
 */
package org.torraro.starter.interfaces.assertion.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;

public class HttpResponseData<T> {

    private String status;

    private String message;

    private T payload;

    /**
     * No constructor sets this; only setContentType fills it.
     */
    private ContentType contentType;

    private Map<String, Object> headers;

    private Long duration;

    public HttpResponseData() {
        super();
    }

    public HttpResponseData(String status, String message, T payload, Map<String, Object> headers, Long duration) {
        this.status = status;
        this.message = message;
        this.payload = payload;
        this.headers = headers;
        this.duration = duration;
    }

    public HttpResponseData(CloseableHttpResponse httpResponse, Object body, Long duration) {
        this.status = String.valueOf(httpResponse.getStatusLine().getStatusCode());
        this.message = httpResponse.getStatusLine().getReasonPhrase();
        this.headers = getResponseHeaders(httpResponse);
        // The cast is unchecked; because of erasure, a mismatched body type fails only where a
        // caller uses getPayload as T.
        this.payload = (T) body;
        this.duration = duration;
    }

    private Map<String, Object> getResponseHeaders(CloseableHttpResponse response) {
        Header[] allHeaders = response.getAllHeaders();
        Map<String, Object> headers = new HashMap<>(8);
        // A response with no headers gets the empty map, never null.
        if (allHeaders.length == 0) {
            return headers;
        }
        for (Header header : allHeaders) {
            // Duplicate header names overwrite earlier ones, so two Set-Cookie headers leave only
            // the second value.
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Setters return this as a raw type, which allows chained calls but drops the type parameter.
     */
    public HttpResponseData setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public HttpResponseData setMessage(String message) {
        this.message = message;
        return this;
    }

    public T getPayload() {
        return payload;
    }

    public HttpResponseData setPayload(T payload) {
        this.payload = payload;
        return this;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public HttpResponseData setContentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public HttpResponseData setHeaders(Map<String, Object> headers) {
        this.headers = headers;
        return this;
    }

    public Long getDuration() {
        return duration;
    }

    public HttpResponseData setDuration(Long duration) {
        this.duration = duration;
        return this;
    }
}
