/*
 * check calls isValid on the raw value, before type checks.
 */
package com.ibm.fluidquery.jiraphoenix.api.props;

/**
 * Accepts or refuses a property's value.
 */
public interface PropertyValidator {
  boolean isValid(String value);
}
