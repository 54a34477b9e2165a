/*
 * Builds an error text by taking the inherited lookup's text for a code and, when asked, putting
 * the code in brackets in front of it.
 */
package com.ibm.fluidquery.jdbc.jirabase;

import com.ibm.fluidquery.jiraphoenix.api.LocalMessages;

/**
 * Texts of the base driver's own errors (BaseMessages.properties).
 */
public class BaseMessages extends LocalMessages {

  /**
   * @param prefixCode puts "[code] " before the text
   */
  public String getMessage(final int code, final Object[] args, final boolean prefixCode) {
    final String text = getMessage(code, args);
    // For code 1020 with prefixCode true the result is "[1020] " followed by the looked-up text;
    // with false it is the text alone.
    return prefixCode ? "[" + code + "] " + text : text;
  }
}
