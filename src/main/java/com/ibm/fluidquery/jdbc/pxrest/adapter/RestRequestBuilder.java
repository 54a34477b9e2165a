/*
 * Collects a page URL and its query parameters in the order they are added. build turns them into
 * an HttpGet, and configure adds the JSON Accept header. RestContext.createRequest fills in the
 * parameters before build is called.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * The GET request of one page: a URL and its query parameters.
 */
public class RestRequestBuilder {
  private final String url;
  /**
   * Duplicate names are kept and sent in the order they were added.
   */
  private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();

  public RestRequestBuilder(final String url) {
    this.url = url;
  }

  public void addParameter(final String name, final String value) {
    parameters.add(new BasicNameValuePair(name, value));
  }

  public HttpRequestBase build() {
    try {
      // URIBuilder encodes the parameters and adds them after any query the URL already has, such
      // as one in a next-link token.
      return new HttpGet(new URIBuilder(url).addParameters(parameters).build());
    } catch (final URISyntaxException e) {
      // A malformed URL is reported as the error that ErrorFactory.wrap returns.
      throw ErrorFactory.wrap(e);
    }
  }

  /** Asks for a JSON answer. */
  public void configure(final HttpRequestBase request) {
    request.setHeader("Accept", "application/json");
  }
}
