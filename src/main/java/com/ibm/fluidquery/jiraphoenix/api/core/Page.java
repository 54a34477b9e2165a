/*
 * Wraps the NativeResponse that PageLoader's load produced, so readers reach a page's content
 * through getResponse.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.ibm.fluidquery.jiraphoenix.api.NativeResponse;

/**
 * A page loaded for a reader: the response that holds its content.
 */
public class Page {
  private final NativeResponse response;

  public Page(final NativeResponse response) {
    this.response = response;
  }

  public NativeResponse getResponse() {
    return response;
  }
}
