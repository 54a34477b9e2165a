/*
 * Names each form a REST schema can be read from, one constant per form.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

/**
 * The form a REST schema was read from: this adapter's own model (RESTY), DSO, OpenAPI or OData.
 */
public enum Syntax {
  RESTY, DSO, OPENAPI, ODATA2, ODATA4
}
