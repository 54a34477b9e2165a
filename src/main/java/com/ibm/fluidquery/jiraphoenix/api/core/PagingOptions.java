/*
 * Immutable copy of a Builder's paging settings; later changes to the builder leave options
 * already made unchanged.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

/**
 * How an operation asks for its pages: the offset and limit parameters and the index of the first
 * row, or a next link read from the response.
 */
public class PagingOptions {
  /**
   * The values a PagingOptions is made of.
   */
  public static class Builder {
    /**
     * Public fields with no checks; a field left unset stays 0 or null.
     */
    public int startIndex;
    public String offsetParameter;
    public String limitParameter;
    public String nextLinkProperty;
  }

  private final int startIndex;
  private final String offsetParameter;
  private final String limitParameter;
  private final String nextLinkProperty;

  public PagingOptions(final Builder b) {
    startIndex = b.startIndex;
    offsetParameter = b.offsetParameter;
    limitParameter = b.limitParameter;
    nextLinkProperty = b.nextLinkProperty;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public String getOffsetParameter() {
    return offsetParameter;
  }

  public String getLimitParameter() {
    return limitParameter;
  }

  public String getNextLinkProperty() {
    return nextLinkProperty;
  }

  /** OFFSET when an offset parameter is set, otherwise NONE. */
  public PagingMode getPagingMode() {
    // Only the offset parameter decides the mode: a limit parameter or next-link property alone
    // still gives NONE, and TOKEN is never returned.
    return offsetParameter != null ? PagingMode.OFFSET : PagingMode.NONE;
  }
}
