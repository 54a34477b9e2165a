/*
 * In-memory stream over a response body. rewind goes back to the mark, which is the start unless
 * mark was called, and toString decodes every byte as UTF-8.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import java.io.ByteArrayInputStream;

/**
 * The bytes of a response, readable again from the start after rewind().
 */
public class ContentStream extends ByteArrayInputStream {
  public ContentStream(final byte[] content) {
    super(content);
  }

  public void rewind() {
    reset();
  }

  @Override
  public String toString() {
    return new String(buf, 0, count, Utils.UTF8);
  }
}
