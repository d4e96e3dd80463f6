package com.renrilin.rest.requester;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

/**
 * An implementation of {@link HttpClientResponseHandler} that will:<br>
 * 1) Write the returned payload (if success) to an appropriate location<br>
 * 2) Nullify the HttpEntity (returning content) on the response<br>
 * 3) Return whatever response it gets (success or fail)<br>
 */
public class DownloadResponseHandler implements HttpClientResponseHandler<RestResponse> {
  private static final Logger log = LoggerFactory.getLogger(DownloadResponseHandler.class, "REST:: ");

  private final String destinationPath;
  protected FileUtilityService fileUtilityService = new FileUtilityService();
  
  public DownloadResponseHandler(String destinationPath) {
    this.destinationPath = destinationPath;
  }

  @Override
  public RestResponse handleResponse(ClassicHttpResponse response) throws IOException {
    // A blank path fails before the status is looked at, even for error responses.
    if (StringUtils.isBlank(destinationPath)) {
      throw new IOException("No destination path provided");
    }

    int statusCode = response.getCode();
    // Non-2xx responses keep their entity, so the caller can still read the error body; a
    // response without a body (such as 204) has nothing to write.
    if (!Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(statusCode)) || response.getEntity() == null) {
      // return full response
      return new RestResponse(response, new DownloadSerializerDeserializer());
    }

    File outputFile = fileUtilityService.newFile(destinationPath);
    File parent = outputFile.getParentFile();
    if (parent != null) {
      // Parent is null when the path has no directory part. A mkdirs failure is not checked here
      // and surfaces at the move.
      parent.mkdirs();
    }

    // Downloading to a temp file first means an incomplete transfer never overwrites the
    // destination.
    File tempFile = File.createTempFile("cpg-", ".dl");
    
    try {
      long contentLength = response.getEntity().getContentLength();
      FileUtils.copyInputStreamToFile(response.getEntity().getContent(), tempFile);
      
      long fileLength = tempFile.length();
      // Content length is -1 when unknown, so this check only applies when the server declared a
      // length.
      if (fileLength < contentLength) {
        log.error("Incomplete file download, downloaded {} bytes, when content-length was {}", fileLength, contentLength);
        throw new IOException("Incomplete file download");
      }
      
      Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      
      // The entity is cleared because its content has already been consumed into the file.
      response.setEntity(null);
      return new RestResponse(response, new DownloadSerializerDeserializer());
    } finally {
      // Removes the temp file when anything above fails. After a successful move it no longer
      // exists.
      tempFile.delete();
    }
  }
}
