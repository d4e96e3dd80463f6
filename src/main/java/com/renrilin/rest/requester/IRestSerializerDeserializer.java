package com.renrilin.rest.requester;

import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

/**
 * Represents an object that can serialize objects to a serial format like json and XML, and can also deserialize the serialized object back into its original
 * form.
 */
public interface IRestSerializerDeserializer {
  MediaType getMediaType();

  <T> String serialize(T object) throws IOException;

  <T> T deserialize(String data, Class<T> clazz) throws DeserializationException, IOException;

  <T> T deserialize(String data, Type typeOfT) throws DeserializationException, IOException;

  <T> T deserialize(Reader data, Class<T> clazz) throws DeserializationException, IOException;

  <T> T deserialize(Reader data, Type typeOfT) throws DeserializationException, IOException;
}
