/*
 * Neither the constructor nor load uses its arguments; load returns false without touching the
 * adapter, so this class sets nothing up.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;

import java.net.URI;

/**
 * The loader of DSO documents. No DSO document format is defined anywhere in this driver, so it
 * recognises no document and always answers false; the next loader reads the document.
 */
public class DsoLoader {

  public DsoLoader(final RestAdapter adapter) {
  }

  public boolean load(final DataSource ds, final Scanner scanner, final URI uri, final JsonNode root) {
    return false;
  }
}
