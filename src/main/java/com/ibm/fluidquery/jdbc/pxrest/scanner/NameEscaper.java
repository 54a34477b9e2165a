/*
 * Puts a backslash before each key-marking character in a name and removes those backslashes
 * again, so unescape(escape(x)) gives back x.
 */
package com.ibm.fluidquery.jdbc.pxrest.scanner;

/**
 * Escapes the characters that mark a model key's parts, []{}<>,\ with a backslash, and reads them
 * back.
 */
public final class NameEscaper {
  private static final String SPECIAL = "[]{}<>,\\";

  private NameEscaper() {
  }

  /**
   * For example, "a,b" becomes "a\,b" and "x[]" becomes "x\[\]"; other characters are copied
   * unchanged.
   */
  public static String escape(final String name) {
    final StringBuilder sb = new StringBuilder(name.length());
    for (final char c : name.toCharArray()) {
      if (SPECIAL.indexOf(c) >= 0) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public static String unescape(final String name) {
    final StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      final char c = name.charAt(i);
      // A backslash means the next character is taken literally and the backslash itself is
      // dropped; a lone backslash at the very end is kept.
      if (c == '\\' && i + 1 < name.length()) {
        sb.append(name.charAt(++i));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
