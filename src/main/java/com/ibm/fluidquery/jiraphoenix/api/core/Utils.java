/*
 * Static helpers shared across the engine: one ObjectMapper for all JSON reading and writing,
 * UTF-8, the standard request headers, and small string, parsing and stream utilities. None of the
 * string helpers throw on an empty string; all but isEmpty, nullToEmpty and toBoolean need
 * non-null input.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared text, stream and JSON helpers.
 */
public final class Utils {
  /**
   * The one mapper that HttpResult and JsonPrinter parse and write through; it is never
   * reconfigured here.
   */
  public static final ObjectMapper MAPPER = new ObjectMapper();
  public static final Charset UTF8 = StandardCharsets.UTF_8;
  /**
   * Prefers JSON, then XML at quality 0.9, then anything at 0.8.
   */
  public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json, application/xml;q=0.9, */*;q=0.8");
  public static final Header ACCEPT_CHARSET_HEADER = new BasicHeader("Accept-Charset", "utf-8");
  public static final Header HTTP_HEADER_DS = new BasicHeader("DataServiceVersion", "2.0");
  public static final Header HTTP_HEADER_USER_AGENT = new BasicHeader("User-Agent", "FluidQuery REST");
  public static final Header HTTP_HEADER_JSON = new BasicHeader("Content-Type", "application/json");

  private Utils() {
  }

  public static boolean isEmpty(final CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static String nullToEmpty(final String s) {
    return s == null ? "" : s;
  }

  /** Removes every leading and trailing c. */
  public static String trim(final String s, final char c) {
    int start = 0;
    int end = s.length();
    // e.g. trim("//a/b//", '/') gives "a/b"; a string made only of c gives "".
    while (start < end && s.charAt(start) == c) {
      start++;
    }
    while (end > start && s.charAt(end - 1) == c) {
      end--;
    }
    return s.substring(start, end);
  }

  public static String removeChars(final String s, final String chars) {
    final StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      // e.g. removeChars("a-b_c", "-_") gives "abc".
      if (chars.indexOf(s.charAt(i)) < 0) {
        sb.append(s.charAt(i));
      }
    }
    return sb.toString();
  }

  /** A path of keys separated by '.' or '/', e.g. "meta.next", as the keys joined by delim. */
  public static String toPath(final String path, final char delim) {
    final StringBuilder sb = new StringBuilder();
    // Empty pieces from leading, trailing or doubled separators are dropped, e.g. "/meta//next."
    // with delim '.' gives "meta.next".
    for (final String key : path.split("[./]")) {
      if (!key.isEmpty()) {
        if (sb.length() > 0) {
          sb.append(delim);
        }
        sb.append(key);
      }
    }
    return sb.toString();
  }

  /** The position of token among the delim-separated tokens of list, ignoring case; -1 if absent. */
  public static int indexOfToken(final String list, final String token, final char delim) {
    // delim is quoted, so a regex character such as '|' or '.' splits literally, e.g.
    // indexOfToken("a,B,c", "b", ',') gives 1.
    final String[] tokens = list.split(java.util.regex.Pattern.quote(String.valueOf(delim)));
    for (int i = 0; i < tokens.length; i++) {
      if (tokens[i].equalsIgnoreCase(token)) {
        return i;
      }
    }
    return -1;
  }

  /** The index-th delim-separated token of s, or "" when there are fewer. */
  public static String tokenAt(final CharSequence s, final int index, final char delim) {
    // The -1 limit keeps trailing empty tokens, e.g. "a,," has three tokens, so index 2 gives a
    // real empty token and index 3 gives "" because it is out of range. A negative index throws.
    final String[] tokens = s.toString().split(java.util.regex.Pattern.quote(String.valueOf(delim)), -1);
    return index < tokens.length ? tokens[index] : "";
  }

  /** The integer value of s, or 0 when s is not one. */
  public static int parseInt(final String s) {
    try {
      // Surrounding whitespace is allowed, e.g. " 42 " gives 42. "4.2" or an out-of-range value
      // gives 0, but null throws NullPointerException, which the catch does not cover.
      return Integer.parseInt(s.trim());
    } catch (final NumberFormatException e) {
      return 0;
    }
  }

  public static boolean toBoolean(final CharSequence s) {
    // Only "true" in any case or exactly "1" count; "yes", " true" and null are false.
    return s != null && ("true".equalsIgnoreCase(s.toString()) || "1".equals(s.toString()));
  }

  /** Reads the stream to its end, using buffer (or a new one when null) for each read. */
  public static byte[] readFully(final InputStream in, byte[] buffer) throws IOException {
    if (buffer == null) {
      // 8192 bytes when no buffer is given; a caller's buffer is overwritten by each read.
      buffer = new byte[8192];
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n;
    // Reads until end of stream and leaves the stream open.
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  public static void closeQuietly(final Closeable c) {
    try {
      // A null closeable is ignored and an IOException from close is swallowed; runtime exceptions
      // still propagate.
      if (c != null) {
        c.close();
      }
    } catch (final IOException e) {
      // nothing to do
    }
  }
}
