/*
 * Holds one HTTP response rule: what to do, optional body text to match, and a message.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

/**
 * A "#http" rule of the model: a response with this rule's HTTP code, whose body contains the
 * match text (when one is given), is either ignored as empty or fails with the rule's message.
 */
public class HttpAction {
  public enum Action {
    IGNORE, ERROR
  }

  private final Action action;
  private final String match;
  private final String message;

  public HttpAction(final Action action, final String match, final String message) {
    this.action = action;
    this.match = match;
    this.message = message;
  }

  public Action getAction() {
    return action;
  }

  public String getMatch() {
    return match;
  }

  public String getMessage() {
    return message;
  }

  public boolean matches(final String body) {
    // A null match accepts every body; otherwise this is a plain case-sensitive substring test,
    // e.g. "not found" matches "Issue not found" but not "Not Found". body must be non-null when a
    // match is set.
    return match == null || body.contains(match);
  }
}
