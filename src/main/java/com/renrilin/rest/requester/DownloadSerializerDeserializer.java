/*
 * Keeps the parent's JSON serialization and parsing but reports the wildcard media type instead of
 * JSON; the download handler attaches it to the responses it returns.
 */
package com.renrilin.rest.requester;

import com.renrilin.rest.jackson.JsonSerializerDeserializer;

import jakarta.ws.rs.core.MediaType;

public class DownloadSerializerDeserializer extends JsonSerializerDeserializer {

  @Override
  public MediaType getMediaType() {
    return MediaType.WILDCARD_TYPE;
  }

}
