/*
 * Sets up a RestAdapter from an OpenAPI 3 or Swagger 2 document. load first checks the version
 * marker and sets the base URL. It then turns each usable GET path into a RestOperation on one
 * default table, whose columns are built from the response schema by columns and type. resolve
 * follows local "$ref" pointers at each step. The table list is given to the adapter once all
 * paths are done.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.NameEscaper;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.Table;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads an OpenAPI 3 or Swagger 2 document: each GET path without path parameters is a table
 * whose columns come from the schema of its 200 response ($ref followed), typed as ODataLoader
 * types Edm types. An array answer holds the rows; an object answer with an array of objects holds
 * them under that member; another object is one row.
 */
public class OpenApiLoader {
  private final RestAdapter adapter;

  public OpenApiLoader(final RestAdapter adapter) {
    this.adapter = adapter;
  }

  public boolean load(final DataSource ds, final Scanner scanner, final URI uri, final JsonNode root) {
    // Without either marker the document is not handled, and the adapter is left untouched.
    if (!root.has("openapi") && !root.has("swagger")) {
      return false;
    }
    // In OpenAPI 3 the base comes from the first entry of "servers"; it is null when that entry is
    // missing.
    String base = root.path("servers").path(0).path("url").asText(null);
    if (root.has("swagger")) {
      base = root.has("host") ? root.path("schemes").path(0).asText("http") + "://" + root.path("host").asText()
          + root.path("basePath").asText("") : root.path("basePath").asText(null);
    }
    adapter.setBaseUrl(base == null ? uri.resolve("/").toString() : uri.resolve(base).toString());
    final ArrayList<Table> tables = new ArrayList<Table>();
    final RestTable table = adapter.findDefaultTable(tables, true);
    for (final Iterator<Map.Entry<String, JsonNode>> it = root.path("paths").fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> path = it.next();
      final JsonNode ok = path.getValue().path("get").path("responses").path("200");
      // Paths with "{...}" parameters are skipped, because there are no values to fill them. Paths
      // without a GET 200 response are skipped too.
      if (path.getKey().contains("{") || ok.isMissingNode()) {
        continue;
      }
      // Swagger 2 puts the schema directly on the response; OpenAPI 3 puts it under content
      // "application/json".
      JsonNode schema = resolve(root, ok.has("schema") ? ok.path("schema") : ok.path("content").path("application/json").path("schema"));
      String results = null;
      // For an object answer, the first property whose items have properties becomes the results
      // member. For example, {"data": array of Pet} gives results "data" and columns from Pet. If
      // no property matches, the object itself is one row.
      if (schema.path("type").asText().equals("object") || schema.has("properties")) {
        for (final Iterator<Map.Entry<String, JsonNode>> p = schema.path("properties").fields(); p.hasNext();) {
          final Map.Entry<String, JsonNode> member = p.next();
          final JsonNode items = resolve(root, resolve(root, member.getValue()).path("items"));
          if (items.has("properties")) {
            results = member.getKey();
            schema = items;
            break;
          }
        }
      } else if (schema.has("items")) {
        schema = resolve(root, schema.path("items"));
      }
      final ObjectNode model = columns(root, schema);
      // A schema that gives no columns, such as an array of plain strings at the top level, adds
      // no table.
      if (model.size() > 0) {
        // Slashes at both ends are trimmed and each run of non-word characters becomes "_":
        // "/pets/by-owner" becomes "pets_by_owner".
        final String name = Utils.trim(path.getKey(), '/').replaceAll("[^\\w]+", "_");
        // The "path results" form is the "path [resultsPath]" that RestOperation's template
        // expects.
        table.addOperation(new RestOperation(table, name, model, results == null ? path.getKey() : path.getKey() + ' ' + results));
      }
    }
    adapter.setTables(tables);
    return true;
  }

  private static JsonNode resolve(final JsonNode root, final JsonNode schema) {
    // Only pointers within this document are followed: "#/components/schemas/Pet" loses its "#"
    // and is looked up as "/components/schemas/Pet". A "$ref" that leads to another "$ref" is
    // followed only one level.
    return schema.has("$ref") ? root.at(schema.path("$ref").asText().substring(1)) : schema;
  }

  private static ObjectNode columns(final JsonNode root, final JsonNode schema) {
    final ObjectNode model = Utils.MAPPER.createObjectNode();
    for (final Iterator<Map.Entry<String, JsonNode>> it = schema.path("properties").fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> e = it.next();
      final JsonNode prop = resolve(root, e.getValue());
      final String name = NameEscaper.escape(e.getKey());
      // A nested object becomes a nested object in the model, which RestOperation reads as a UDT.
      if (prop.has("properties")) {
        model.set(name, columns(root, prop));
      } else if (prop.path("type").asText().equals("array")) {
        final JsonNode items = resolve(root, prop.path("items"));
        if (items.has("properties")) {
          model.set(name + "[]", columns(root, items));
        } else {
          model.put(name + "[]", type(items));
        }
      } else {
        model.put(name, type(prop));
      }
    }
    return model;
  }

  /** The type of a schema, as ODataLoader types the Edm type of the same kind. */
  private static String type(final JsonNode prop) {
    final String format = prop.path("format").asText();
    switch (prop.path("type").asText()) {
    case "integer":
      // An int64 format gives bigint; any other integer gives integer.
      return format.equals("int64") ? "bigint" : "integer";
    case "number":
      // A float format gives float; any other number gives double.
      return format.equals("float") ? "float" : "double";
    case "boolean":
      return "boolean";
    default:
      // Strings, and schemas with no type, are typed by their format.
      switch (format) {
      case "date":
        return "date";
      case "date-time":
        return "timestampwithtimezone";
      case "byte":
      case "binary":
        return "varbinary";
      default:
        // A missing or zero maxLength gives varchar(32767); a maxLength of 40 gives varchar(40).
        return "varchar(" + (prop.path("maxLength").asInt() > 0 ? prop.path("maxLength").asInt() : 32767) + ")";
      }
    }
  }
}
