/*
 * Static helper that serializes a JsonNode to a stream through the shared ObjectMapper and a
 * pretty printer, rethrowing I/O failures as UncheckedIOException.
 */
package com.ibm.fluidquery.jiraphoenix.api.core;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes JSON indented, through Jackson's pretty printer.
 */
public final class JsonPrinter {
  private JsonPrinter() {
  }

  /**
   * @param indent spaces per level; a negative value keeps the printer's own indent
   */
  public static void print(final OutputStream out, final JsonNode node, final int indent) {
    DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
    if (indent >= 0) {
      // Only object members get this indenter, e.g. indent 2 gives two spaces per level with LF
      // line ends; arrays keep the printer's default layout.
      printer = printer.withObjectIndenter(new DefaultIndenter(" ".repeat(indent), DefaultIndenter.SYS_LF));
    }
    try {
      Utils.MAPPER.writer(printer).writeValue(out, node);
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
