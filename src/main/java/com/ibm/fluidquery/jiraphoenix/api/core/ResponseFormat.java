/*
 * The body formats a response may have; HttpResult parses all but XML as JSON.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

public enum ResponseFormat {
  STREAM_JSON, XML, HTML
}
