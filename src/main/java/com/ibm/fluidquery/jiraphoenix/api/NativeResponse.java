/*
 * Holds one page request: the context that asks for it, its index, the rows before it and the rows
 * it asks for, all fixed at construction, plus content attached later.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.core.ContentStream;

/**
 * One page of a query: the context that asks for it, its place among the pages and the rows, and
 * the content the handler found for it (null when there is none).
 */
public class NativeResponse {
  private final Object context;
  private final int pageIndex;
  private final int offset;
  private final int limit;
  /**
   * This is the only mutable field; it stays null until setContent is called.
   */
  private ContentStream content;

  public NativeResponse(final Object context, final int pageIndex, final int offset, final int limit) {
    this.context = context;
    this.pageIndex = pageIndex;
    this.offset = offset;
    this.limit = limit;
  }

  public Object getContext() {
    return context;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  /** The number of rows before this page. */
  public int getOffset() {
    return offset;
  }

  /** The number of rows this page asks for. */
  public int getLimit() {
    return limit;
  }

  public ContentStream getContent() {
    return content;
  }

  public void setContent(final ContentStream content) {
    this.content = content;
  }
}
