/*
 * Parses a template once into a path and an optional results path, and keeps the base URL and the
 * keyed flag beside them.
 */
package com.ibm.fluidquery.jiraphoenix.api.zephyr;

/**
 * Where an operation's rows are asked for: "path [resultsPath]", e.g. "/rest/api/2/search issues";
 * a path may hold "{key}" parts that a keyed template fills from the row's key.
 */
public class PathTemplate {
  private final String baseUrl;
  private final String path;
  private final String resultsPath;
  private final boolean keyed;

  /**
   * @param baseUrl the URL the path is relative to; null for the schema's own
   * @param template "path" or "path resultsPath"
   * @param keyed the path selects one row by its key
   */
  public PathTemplate(final String baseUrl, final String template, final boolean keyed) {
    this.baseUrl = baseUrl;
    // Splits at the first whitespace run into at most two parts: "a b c" gives path a and results
    // path "b c", and a blank template gives an empty path.
    final String[] parts = template.trim().split("\\s+", 2);
    this.path = parts[0];
    this.resultsPath = parts.length > 1 ? parts[1] : null;
    this.keyed = keyed;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getPath() {
    return path;
  }

  public String getResultsPath() {
    return resultsPath;
  }

  public boolean isKeyed() {
    return keyed;
  }

  /** The "path [resultsPath]" text it was made from. */
  @Override
  public String toString() {
    // Joins with one space, so "a   b" comes back as "a b".
    return resultsPath == null ? path : path + ' ' + resultsPath;
  }
}
