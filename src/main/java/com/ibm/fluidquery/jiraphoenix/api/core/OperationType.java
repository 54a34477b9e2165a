/*
 * Lists the operation kinds: the four SQL row statements plus API.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

public enum OperationType {
  SELECT, INSERT, UPDATE, DELETE, API
}
