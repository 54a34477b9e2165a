/*
 * The paging modes; PagingOptions only ever reports NONE or OFFSET.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

public enum PagingMode {
  NONE, OFFSET, TOKEN
}
