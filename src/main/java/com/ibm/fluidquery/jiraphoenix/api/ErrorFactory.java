/*
 * Builds QueryExceptions whose message is the code in brackets followed by text from the shared
 * messages object. wrap returns a QueryException unchanged and gives any other cause the WRAPPED
 * code.
 */
package com.ibm.fluidquery.jiraphoenix.api;

/**
 * Builds QueryExceptions whose message is "[code] text", the text coming from the registered
 * driver's messages class.
 */
public final class ErrorFactory {
  /** Code of an error that wraps another without one of its own. */
  public static final int WRAPPED = 6000;

  static LocalMessages messages = new LocalMessages();

  private ErrorFactory() {
  }

  public static QueryException create(final int code, final Object... args) {
    return new QueryException(code, "[" + code + "] " + messages.getMessage(code, args), null);
  }

  public static QueryException wrap(final Throwable cause) {
    if (cause instanceof QueryException) {
      return (QueryException) cause;
    }
    return wrapWithCode(null, cause, WRAPPED);
  }

  public static QueryException wrapWithCode(final String message, final Throwable cause, final int code) {
    // An explicit message is used as is; otherwise the code's message is formatted with the cause
    // as its only argument.
    final String text = message != null ? message : messages.getMessage(code, new Object[] { cause });
    return new QueryException(code, "[" + code + "] " + text, cause);
  }
}
