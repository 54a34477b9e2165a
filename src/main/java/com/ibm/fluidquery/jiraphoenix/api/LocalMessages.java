/*
 * Loads error texts and property descriptions from a properties resource named after the runtime
 * class, so a subclass reads its own file. getMessage formats a code's text with MessageFormat,
 * and getDescription looks up its key in lower case.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Texts of error codes and property descriptions, read from "<simple class name>.properties"
 * beside the class. A code with no text is reported by its number alone.
 */
public class LocalMessages {
  private final Properties texts = new Properties();

  public LocalMessages() {
    try (InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + ".properties")) {
      if (in != null) {
        texts.load(in);
      }
    } catch (final IOException e) {
      // no texts: codes are reported by number
    }
  }

  public String getMessage(final int code, final Object[] args) {
    final String text = texts.getProperty(Integer.toString(code));
    if (text == null) {
      // For example, code 6002 with no text gives "Error 6002".
      return "Error " + code;
    }
    return args == null ? text : MessageFormat.format(text, args);
  }

  public String getDescription(final String key) {
    return texts.getProperty(key.toLowerCase());
  }
}
