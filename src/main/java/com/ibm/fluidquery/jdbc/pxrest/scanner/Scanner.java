/*
 * Infers a table model from sample JSON rows. infer groups each member's values across all rows,
 * recurses into objects and into arrays of objects, and calls typeOf for scalar members. typeOf
 * picks an SQL type name, and for text it calls varcharSize, which reads the options given at
 * construction.
 */
package com.ibm.fluidquery.jdbc.pxrest.scanner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out a table's model from sample rows: each member of the rows' objects is a column typed
 * from its values, an object member a nested object, an array member a list. A VarChar's size is
 * defaultvarcharsize (a size, or a multiple of the longest value found, "1.5x") kept within
 * minvarcharsize and maxvarcharsize.
 */
public class Scanner {
  private final PropertyMap options;

  public Scanner(final PropertyMap options) {
    this.options = options;
  }

  /** The model of the rows, in the form a table's model takes. */
  public ObjectNode infer(final List<JsonNode> rows) {
    // LinkedHashMap keeps members in the order they are first seen across the rows, so the model's
    // column order follows the samples.
    final Map<String, List<JsonNode>> members = new LinkedHashMap<String, List<JsonNode>>();
    for (final JsonNode row : rows) {
      for (final Iterator<Map.Entry<String, JsonNode>> it = row.fields(); it.hasNext();) {
        final Map.Entry<String, JsonNode> e = it.next();
        // A row that is not an object yields no fields and so adds nothing to the model.
        members.computeIfAbsent(e.getKey(), k -> new ArrayList<JsonNode>()).add(e.getValue());
      }
    }
    final ObjectNode model = Utils.MAPPER.createObjectNode();
    for (final Map.Entry<String, List<JsonNode>> e : members.entrySet()) {
      // The name is escaped so that a member whose name holds [ or , cannot be mistaken for the
      // "[]" list marker added below.
      final String name = NameEscaper.escape(e.getKey());
      final List<JsonNode> objects = new ArrayList<JsonNode>();
      final List<JsonNode> elements = new ArrayList<JsonNode>();
      // One array value in any row makes the member a list; in that case its object and scalar
      // values from other rows are ignored.
      boolean array = false;
      for (final JsonNode v : e.getValue()) {
        if (v.isObject()) {
          objects.add(v);
        } else if (v.isArray()) {
          array = true;
          v.forEach(elements::add);
        }
      }
      if (array) {
        final List<JsonNode> elementObjects = new ArrayList<JsonNode>();
        // If any element is an object, only the object elements shape the nested model, and scalar
        // elements are dropped.
        elements.stream().filter(JsonNode::isObject).forEach(elementObjects::add);
        if (!elementObjects.isEmpty()) {
          model.set(name + "[]", infer(elementObjects));
        } else {
          model.put(name + "[]", typeOf(elements));
        }
      } else if (!objects.isEmpty()) {
        model.set(name, infer(objects));
      } else {
        model.put(name, typeOf(e.getValue()));
      }
    }
    return model;
  }

  /** The type of a member's values: the narrowest of integer, bigint, double, boolean and varchar that holds them all. */
  public String typeOf(final List<JsonNode> values) {
    boolean integer = true;
    boolean bigint = true;
    boolean number = true;
    boolean bool = true;
    int longest = 0;
    for (final JsonNode v : values) {
      // A null gives no vote on the type. If every value is null, the flags stay true but longest
      // stays 0, which is caught below.
      if (v.isNull()) {
        continue;
      }
      integer &= v.isInt();
      bigint &= v.isIntegralNumber();
      number &= v.isNumber();
      bool &= v.isBoolean();
      longest = Math.max(longest, v.asText().length());
    }
    // Reached when there are no values, only nulls, or only empty strings; the result is a varchar
    // sized from a length of 0.
    if (longest == 0) {
      return "varchar(" + varcharSize(0) + ")";
    }
    // Checked from narrowest to widest: 1 and 3000000000 fail isInt on the second value but pass
    // isIntegralNumber, giving bigint; 1 and 2.5 give double; true and 1 give varchar(4).
    return integer ? "integer" : bigint ? "bigint" : number ? "double" : bool ? "boolean"
        : "varchar(" + varcharSize(longest) + ")";
  }

  int varcharSize(final int longest) {
    final String spec = options.get("defaultvarcharsize");
    // A spec made only of digits is the size itself. Any other spec loses its last character and
    // multiplies the longest length: "1.5x" with a longest value of 7 gives ceil(10.5) = 11. With
    // no spec, the longest length is used.
    final int size = spec == null ? longest
        : spec.matches("\\d+") ? Integer.parseInt(spec)
        : (int) Math.ceil(longest * Double.parseDouble(spec.substring(0, spec.length() - 1)));
    // The size is clamped to maxvarcharsize first and then to minvarcharsize, so the minimum wins
    // if the two cross; for example, size 0 with no minimum set becomes 1.
    return Math.max(options.getInt("minvarcharsize", 1), Math.min(options.getInt("maxvarcharsize", Integer.MAX_VALUE), size));
  }
}
