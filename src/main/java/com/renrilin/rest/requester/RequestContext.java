/*
 * Exposes one request's settings as a read-only view to the code that runs it. Every getter except
 * getCallType and getAsyncStartTime forwards to the RestRequestBuilder at call time. Because of
 * that, changes made to the builder after the context is created show up here. The context's own
 * state is the fixed call type and an optional async start time.
 */
package com.renrilin.rest.requester;

import com.renrilin.utils.Time;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;

public class RequestContext implements IRequestContext {
    private final RestRequestBuilder requestBuilder;
    private final RestCallType restCallType;
    /**
     * Stays null until markAsyncStartTime is called, and getAsyncStartTime returns that null as
     * is, so callers must handle a context that was never marked.
     */
    private Long asyncStartTime = null;

    public RequestContext(RestRequestBuilder requestBuilder, RestCallType restCallType) {
        this.requestBuilder = requestBuilder;
        this.restCallType = restCallType;
    }

    @Override
    public IRestRequester.HttpMethod getRequestMethod() {
        return requestBuilder.getRequestMethod();
    }

    @Override
    public String getRelativeUrl() {
        return requestBuilder.getRelativeUrl();
    }

    @Override
    public Multimap<String, String> getQueryParameters() {
        return requestBuilder.getQueryParameters();
    }

    @Override
    public Map<String, String> getHeaders() {
        return requestBuilder.getHeaders();
    }

    @Override
    public String getMemo() {
        return requestBuilder.getMemo();
    }

    @Override
    public Object getBody() {
        return requestBuilder.getBody();
    }

    @Override
    public MultipartEntityBuilder getMultipartBuilder() {
        return requestBuilder.getMultipartBuilder();
    }

    @Override
    public RequestAuthProvider getAuthProvider() {
        return requestBuilder.getAuthProvider();
    }

    @Override
    public boolean isAllowRedirects() {
        return requestBuilder.isAllowRedirects();
    }

    @Override
    public IRestRequesterConfig getConfig() {
        return requestBuilder.getConfig();
    }

    @Override
    public String getDownloadFilePath() {
        return requestBuilder.getDownloadFilePath();
    }

    @Override
    public Map<String, String> getPathParameterMap() {
        return requestBuilder.getPathParameterMap();
    }

    @Override
    public RestCallType getCallType() {
        return restCallType;
    }

    @Override
    public int getApproxBodySize() {
        // On the first call this makes the builder serialize its body and returns the length in
        // characters; the builder caches the string, so later calls do not serialize again.
        return requestBuilder.getApproxBodySize();
    }

    @Override
    public void markAsyncStartTime() {
        // Each call overwrites the previous mark, so the last call wins.
        this.asyncStartTime = Time.getNowInMillis();
    }
    
    @Override
    public Long getAsyncStartTime() {
        return this.asyncStartTime;
    }
}
