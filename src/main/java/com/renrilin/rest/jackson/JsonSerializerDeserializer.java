/*
 * Implements the REST serializer contract with JSON, using one Jackson mapper shared by every
 * instance, subclasses included. Objects become JSON text or an in-memory byte stream. JSON read
 * from a string, reader or input stream becomes either a plain class or a generic type. Jackson
 * parse and mapping failures are rethrown as DeserializationException, with the input and the
 * cause as arguments. Other I/O errors pass through unchanged.
 */
package com.renrilin.rest.jackson;

import com.renrilin.rest.requester.DeserializationException;
import com.renrilin.rest.requester.IRestSerializerDeserializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;

public class JsonSerializerDeserializer implements IRestSerializerDeserializer {
  /**
   * A shared ready-made instance; the class holds no per-instance state, so one object can serve
   * every caller.
   */
  public static final JsonSerializerDeserializer INSTANCE = new JsonSerializerDeserializer();
  public static final MediaType MEDIA_TYPE = MediaType.APPLICATION_JSON_TYPE;
  
  private static final ObjectMapper jsonMapper = JacksonUtil.getJsonMapper();
  
  @Override
  public MediaType getMediaType() {
    return MEDIA_TYPE;
  }

  @Override
  public <T> String serialize(T object) throws IOException {
    return jsonMapper.writeValueAsString(object);
  }

  @Override
  public <T> T deserialize(String data, Class<T> clazz) throws DeserializationException, IOException {
    try {
      return jsonMapper.readValue(data, clazz);
    } catch (JsonProcessingException e) {
      // Only JsonProcessingException is wrapped here; a plain IOException from the mapper escapes
      // as declared.
      throw new DeserializationException("Unable to deserialize data: {}", data, e);  
    }
  }

  @Override
  public <T> T deserialize(String data, Type typeOfT) throws DeserializationException, IOException {
    try {
      // TypeFactory turns a reflective Type into a Jackson JavaType, keeping its type arguments. A
      // parameterized type such as List of a custom class is therefore read element by element
      // into that class, not into generic maps.
      return jsonMapper.readValue(data, TypeFactory.defaultInstance().constructType(typeOfT));
    } catch (JsonProcessingException e) {
      throw new DeserializationException("Unable to deserialize data: {}", data, e);
    }
  }

  @Override
  public <T> T deserialize(Reader data, Class<T> clazz) throws DeserializationException, IOException {
    try {
      return jsonMapper.readValue(data, clazz);
    } catch (JsonProcessingException e) {
      throw new DeserializationException("Unable to deserialize data: {}", data, e);
    }
  }

  @Override
  public <T> T deserialize(Reader data, Type typeOfT) throws DeserializationException, IOException {
    try {
      return jsonMapper.readValue(data, TypeFactory.defaultInstance().constructType(typeOfT));
    } catch (JsonProcessingException e) {
      throw new DeserializationException("Unable to deserialize data: {}", data, e);
    }
  }

  /**
   * This overload and serializeToInputStream are not part of IRestSerializerDeserializer, so they
   * are reachable only through this class or its subclasses.
   */
  public <T> T deserialize(InputStream data, Class<T> clazz) throws DeserializationException, IOException {
    try {
      return jsonMapper.readValue(data, clazz);
    } catch (JsonProcessingException e) {
      throw new DeserializationException("Unable to deserialize data: {}", data, e);
    }
  }

  /**
   * The whole object is written to a byte array first, so the stream's size equals the full JSON
   * output held in memory.
   */
  public <T> InputStream serializeToInputStream(T object) throws IOException {
    return new ByteArrayInputStream(jsonMapper.writeValueAsBytes(object));
  }
}
