/*
 * The checked exception ResourceProperties.load throws; its cause is null when the resource is
 * missing.
 */
package com.ibm.fluidquery.jirautil;

/**
 * A resource beside a class that cannot be read.
 */
public class ResourceException extends Exception {
  private static final long serialVersionUID = 1L;

  public ResourceException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
