/*
 * Parses a JSON document from a URL into a Jackson tree. http and https go through the data
 * source's send, so they share its connection handling; any other scheme is opened with
 * java.net.URL.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpResult;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * Reads a JSON document from a URL: http and https through the connection, any other scheme
 * (file, jar) directly.
 */
public class JsonFetcher {

  public JsonNode fetch(final DataSource ds, final String url) throws IOException {
    // The prefix test is case-sensitive, so only lower-case schemes take the connection path.
    if (url.startsWith("http:") || url.startsWith("https:")) {
      final HttpGet request = new HttpGet(url);
      request.setHeader(Utils.ACCEPT_HEADER);
      final HttpResult result = ds.send(request, OperationType.API, null, ResponseFormat.STREAM_JSON, "fetch");
      // Error statuses become an IOException, the same failure type the URL branch raises.
      if (result.isError()) {
        throw new IOException("HTTP " + result.getStatus() + " from " + url);
      }
      return result.getDocument();
    }
    // The stream is closed by try-with-resources even when parsing fails.
    try (InputStream in = new URL(url).openStream()) {
      return Utils.MAPPER.readTree(in);
    }
  }
}
