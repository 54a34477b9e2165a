/*
 * Hands out one HTTP client shared by every caller: it is built on the first call to get, and
 * every later call returns that same client.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import java.util.function.Supplier;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The HTTP client that every REST data source sends through, made on first use.
 */
public class RestState implements Supplier<HttpClient> {
  private CloseableHttpClient client;

  @Override
  public synchronized HttpClient get() {
    // get is synchronized, so two first calls at the same time still build only one client; the
    // builder takes its proxy and similar settings from the JVM system properties.
    if (client == null) {
      client = HttpClients.custom().useSystemProperties().build();
    }
    return client;
  }
}
