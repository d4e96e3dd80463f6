/*
 * Describes everything needed to build and send one REST call: method, relative URL, query
 * parameters, headers, body or multipart builder, authentication, redirect policy, download
 * target, path parameters and requester config.
 */
package com.renrilin.rest.requester;

import com.google.common.collect.Multimap;

import java.util.Map;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;

public interface IRequestContext {
  IRestRequester.HttpMethod getRequestMethod();

  String getRelativeUrl();

  /**
   * A Multimap, so one query parameter name can carry several values.
   */
  Multimap<String, String> getQueryParameters();

  Map<String, String> getHeaders();

  String getMemo();

  Object getBody();

  MultipartEntityBuilder getMultipartBuilder();

  RequestAuthProvider getAuthProvider();

  boolean isAllowRedirects();

  IRestRequesterConfig getConfig();

  String getDownloadFilePath();

  Map<String, String> getPathParameterMap();

  RestCallType getCallType();
  
  int getApproxBodySize();
  
  void markAsyncStartTime();
  
  Long getAsyncStartTime();
}
