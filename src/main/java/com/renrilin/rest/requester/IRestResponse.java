/*
 * Read side of a completed REST call: status, raw body, headers and cookies, plus typed views of
 * the body. The default methods parse the body with Gson, either whole or through its top-level
 * "data" member. The getBody and getData overloads map the body, or its data member, to a class or
 * a generic type. A set of assert helpers compares the status with a fixed code and throws
 * IllegalStateException when it differs.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import jakarta.ws.rs.core.Cookie;

import java.lang.reflect.Type;
import java.util.List;

public interface IRestResponse {
  IRestSerializerDeserializer getDeserializer();

  int getStatus();

  String getBody();

  Integer getBodySize();

  String contentDisposition();

  String contentLength();

  String contentType();

  String getHeader(String name);

  Multimap<String, String> getHeaders();

  Cookie getCookie(String name);

  /**
   * Expects a JSON object body with a "data" member, so {"data":[1,2]} yields the array [1,2]. A
   * body that is not an object makes getAsJsonObject throw IllegalStateException. A missing member
   * raises DebugRuntimeException. An explicit null in data comes back as JsonNull, not as an
   * exception.
   */
  default JsonElement getDataAsJsonElement() {
    JsonElement top = JsonParser.parseString(getBody());
    JsonElement data = top.getAsJsonObject().get("data");
    if (data == null) {
      throw new DebugRuntimeException("Rest resource response body has no 'data'!");
    }
    return data;
  }

  default JsonObject getDataAsJsonObject() {
    return getDataAsJsonElement().getAsJsonObject();
  }

  default JsonObject getBodyAsJsonObject() throws JsonParseException {
    return JsonParser.parseString(getBody()).getAsJsonObject();
  }

  default JsonArray getBodyAsJsonArray() {
    return JsonParser.parseString(getBody()).getAsJsonArray();
  }

  <T> T getBody(Class<T> clazz);

  <T> T getBody(Type type);

  <T> T getData(Class<T> clazz);

  <T> T getData(Type type);

  /**
   * Writes data back to JSON text and removes one leading and one trailing quote. So
   * {"data":"abc"} gives abc, and {"data":5} gives 5. Inner escapes are kept as written: a quote
   * inside the string keeps its backslash.
   */
  default String getDataAsString() {
    try {
      return getDataAsJsonElement().toString().replaceAll("^\"|\"$", "");
    } catch (JsonParseException e) {
      throw new DebugRuntimeException("Rest resource response body has no 'data'!", e);
    }
  }

  /**
   * One error entry, a name and a description, as returned by getErrors.
   */
  public static class Error {
    public String name;
    public String description;
  }

  List<Error> getErrors();

  /**
   * Requires exactly one error. Zero, or two or more, throw IllegalStateException naming the
   * count, for example "Expected 1 error but found 2". A null list throws NullPointerException.
   */
  default Error getError() {
    List<Error> errors = getErrors();
    Preconditions.checkState(errors.size() == 1, "Expected 1 error but found %s", errors.size());
    return errors.iterator().next();
  }

  default void assertOK() {
    assertStatus(200);
  }

  default void assertForbidden() {
    assertStatus(403);
  }

  default void assertBadRequest() {
    assertStatus(400);
  }

  default void assertUnavailable() {
    assertStatus(503);
  }

  default void assertNotFound() {
    assertStatus(404);
  }

  default void assertMethodNotAllowed() {
    assertStatus(405);
  }

  default void assertAccepted() {
    assertStatus(202);
  }

  default void assertNoContent() {
    assertStatus(204);
  }

  default void assertExpectationFailed() {
    assertStatus(417);
  }

  default void assertInternalServerError() {
    assertStatus(500);
  }

  default void assertConflict() {
    assertStatus(409);
  }

  default void assertNotImplemented() {
    assertStatus(501);
  }

  default void assertBadGateway() {
    assertStatus(502);
  }

  default void assertCreated() {
    assertStatus(201);
  }

  default void assertPaymentRequired() {
    assertStatus(402);
  }

  default void assertUnauthorized() {
    assertStatus(401);
  }

  default void assertFound() {
    assertStatus(302);
  }

  /**
   * Exact match only. Expecting 200 when the response is 201 throws IllegalStateException
   * "Expected httpStatusCode=200, received=201". Each helper above fixes one code, for example
   * assertOK uses 200 and assertFound uses 302.
   */
  default void assertStatus(int expectedHttpStatusCode) {
    int status = getStatus();
    if (expectedHttpStatusCode != status) {
      throw new IllegalStateException(String.format("Expected httpStatusCode=%d, received=%d", expectedHttpStatusCode, status));
    }
  }

  String asString();
}
