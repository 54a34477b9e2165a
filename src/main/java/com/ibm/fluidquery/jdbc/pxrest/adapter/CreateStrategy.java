/*
 * Sets up a RestAdapter from its JSON model by walking the root object's members in document
 * order. Members starting with "#" configure the adapter. Every other member becomes a
 * RestOperation on the single default table. That table's list is given to the adapter only after
 * the whole document has been read. Subclasses supply sample to turn a path-only table into a
 * column model; this base class returns none, so such tables are dropped.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.Table;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpAction;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.metadata.JsonFetcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the adapter's own model document (RESTY): "#hostname", "#version", "#syntax", "#paging",
 * "#http", and a key a table, whose value is its model or, to be sampled, only its path.
 */
public class CreateStrategy {
  protected final RestAdapter adapter;

  public CreateStrategy(final RestAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * @return false when there is no model document
   */
  public boolean load(final DataSource ds, final Scanner scanner, final JsonFetcher fetcher, final JsonNode root) {
    if (root == null || !root.isObject()) {
      return false;
    }
    final ArrayList<Table> tables = new ArrayList<Table>();
    // The default table is looked up with the new list; every operation read below is added to
    // this one table.
    final RestTable table = adapter.findDefaultTable(tables, true);
    for (final Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> e = it.next();
      final JsonNode v = e.getValue();
      switch (e.getKey()) {
      case "#hostname":
        adapter.setBaseUrl(v.asText());
        break;
      case "#version":
        adapter.setVersion(v.asText());
        break;
      case "#syntax":
        // The name is upper-cased so its case in the model does not matter; a name with no
        // matching Syntax constant makes valueOf throw.
        adapter.setSyntax(Syntax.valueOf(v.asText().toUpperCase()));
        break;
      case "#paging":
        adapter.setRestConfig(RestSettings.fromJson(v));
        break;
      case "#http":
        // "#http" is read as an array of rules. A missing "#operation" means SELECT, and a missing
        // "#code" reads as 0.
        for (final JsonNode rule : v) {
          adapter.addHttpAction(OperationType.valueOf(rule.path("#operation").asText("SELECT").toUpperCase()),
              rule.path("#code").asInt(),
              new HttpAction(HttpAction.Action.valueOf(rule.path("#action").asText().toUpperCase()),
                  rule.path("#match").asText(null), rule.path("#message").asText(null)));
        }
        break;
      default:
        // Unknown "#" members are skipped silently.
        if (e.getKey().startsWith("#")) {
          break;
        }
        // A text value is a path to sample; any other value must be an object, or the cast fails.
        final ObjectNode model = v.isTextual() ? sample(ds, scanner, v.asText()) : (ObjectNode) v;
        // A null model, which the base sample always returns, means the table is skipped.
        if (model != null) {
          // The request path is the text itself or the model's "#path"; if it is null the
          // operation sends no request.
          final String path = v.isTextual() ? v.asText() : model.path("#path").asText(null);
          table.addOperation(new RestOperation(table, e.getKey(), model, path));
        }
      }
    }
    adapter.setTables(tables);
    return true;
  }

  /** The model of a table given only as its path; this strategy samples none. */
  protected ObjectNode sample(final DataSource ds, final Scanner scanner, final String path) {
    // Returning null here means every table given only as a path is left out.
    return null;
  }
}
