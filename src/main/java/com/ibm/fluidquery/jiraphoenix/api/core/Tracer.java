/*
 * Builds one log line from name=value pairs, writes it at a chosen level, then clears it, so the
 * pairs added between two log calls belong to one event.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects name=value pairs and logs them as one line through java.util.logging.
 */
public class Tracer {
  private final Logger logger;
  private final StringBuilder line = new StringBuilder();

  public Tracer(final String name) {
    logger = Logger.getLogger(name);
  }

  public boolean isEnabled() {
    // Checks FINE only; log writes at whatever level it is given, e.g. an INFO line is still
    // written when this is false.
    return logger.isLoggable(Level.FINE);
  }

  public void reset() {
    line.setLength(0);
  }

  public void add(final String name, final Object value) {
    line.append(name).append('=').append(value).append(' ');
  }

  public void append(final CharSequence text) {
    line.append(text);
  }

  public void record(final Object source) {
    // Logs at FINE and leaves the pending pairs untouched.
    logger.fine("call on " + source.getClass().getSimpleName());
  }

  public void log(final Level level, final String event) {
    logger.log(level, event + ": " + line);
    reset();
  }
}
