package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingOptions;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpResult;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.core.Tracer;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.Table;
import com.ibm.fluidquery.jiraphoenix.api.zephyr.PathTemplate;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Finds an OData service from a URI by fetching its $metadata document. Entity types become
 * tables, and entity sets become aliases with path templates, all registered on the RestAdapter.
 */
public class ODataLoader {
	private RestAdapter handler;

	public ODataLoader(RestAdapter handler) {
		this.handler = handler;
	}

	/**
	 * Returns true only when an http or https URI yields an XML metadata document. Any exception
	 * from the request or from reading the metadata is swallowed and reported as false, so callers
	 * cannot tell a bad document from an unreachable host.
	 */
	final boolean sniff(DataSource context, URI uri) {
		if ((uri == null) //
				|| (Utils.indexOfToken("http,https", uri.getScheme(), ',') == -1)) {
			return false;
		}

		Tracer log = context.tracer;
		try {
			// case: does the given URI point to metadata document?
			URI metadataUri = uri;
			// A path ending in "/" resolves "$metadata" relative to it, so "/svc/" becomes
			// "/svc/$metadata". Any other path is extended with an absolute "/$metadata", so
			// "/svc" becomes "/svc/$metadata" rather than replacing its last segment.
			if (!metadataUri.getPath().endsWith("$metadata")) {
				// case: add metadata relative path to the given URI
				if (uri.getPath().endsWith("/")) {
					metadataUri = metadataUri.resolve("$metadata");
				} else {
					metadataUri = metadataUri.resolve(metadataUri.getPath() + "/$metadata");
				}
			}

			if (log.isEnabled()) {
				log.reset();
				log.add("uri", metadataUri.toString());
				log.log(Level.FINE, "ODataLoader.sniff");
			}

			HttpGet request = new HttpGet(metadataUri);
			request.setHeader(Utils.ACCEPT_HEADER);
			request.setHeader(Utils.ACCEPT_CHARSET_HEADER);
			HttpResult response = //
					context.send(request, OperationType.API, null, ResponseFormat.XML, "metadata");
			if (!response.isError() //
					&& (response.getFormat() == ResponseFormat.XML) //
					&& (response.getDocument() != null)) {
				// case: resource was obtained that contains XML document
				String url = request.getURI().toString();
				handler.setBaseUrl(url.substring(0, url.length() - 9)); // remove '$metadata'
				readMetadata(context, request.getURI(), response.getDocument());
				return true;
			}
		} catch (Exception x) {
		}
		return false;
	}

	/**
	 * Reads the OData metadata document and registers the schemas and tables.
	 */
	private final void readMetadata(DataSource ctx, URI baseUrl, JsonNode metadata) {
		// "Edmx"
		JsonNode edmx = getChild(metadata, "Edmx");
		JsonNode versionChild = getChild(edmx, "@Version");
		// A missing Version attribute counts as "2.0". Any version starting with "4" selects OData
		// 4, and everything else selects OData 2.
		String version = versionChild == null ? "2.0" : versionChild.asText();
		handler.setVersion(version);
		handler.setSyntax(version.startsWith("4") ? Syntax.ODATA4 : Syntax.ODATA2);

		Tracer log = ctx.tracer;
		if (log.isEnabled()) {
			log.reset();
			log.add("version", version);
			log.log(Level.FINE, "ODataLoader.execute");
		}

		// ... then "DataServices"
		JsonNode dataServices = getChild(edmx, "DataServices");
		// validate the result
		if (dataServices == null || !dataServices.isArray()) {
			throw ErrorFactory.create(9808, new Object[] { "DataServices" });
		}

		// paging settings
		ArrayNode dataServiceNodes = (ArrayNode) dataServices;
		// The same $skip/$top paging with "@nextLink" is used for both protocol versions.
		PagingOptions.Builder paging = new PagingOptions.Builder();
		paging.startIndex = 0;
		paging.offsetParameter = "$skip";
		paging.nextLinkProperty = "@nextLink";
		paging.limitParameter = "$top";
		handler.setRestConfig(new RestSettings(paging));

		ArrayList<Table> tables = new ArrayList<Table>();
		Map<String, String> nameMap = new HashMap<String, String>();
		// first pass: collect the entity types of every schema
		String defaultSchema = handler.getSchemaName();
		// This first pass must finish before the second. addEntitySets looks up the "type~"
		// members and the nameMap entries that are recorded here.
		for (int i = 0; i < dataServiceNodes.size(); i++) {
			JsonNode schemas = getChild(dataServiceNodes.get(i), "Schema");
			if (schemas != null && schemas.isArray()) {
				ArrayNode schemaNodes = (ArrayNode) schemas;
				// refName starts as the default schema and carries across schema nodes within one
				// DataServices element. Only nodes without @Namespace are scanned for annotations
				// and entity types, and they use the namespace of the nearest preceding node that
				// had one.
				String refName = defaultSchema;
				for (int j = 0; j < schemaNodes.size(); j++) {
					// retrieve schema namespace
					JsonNode schema = schemaNodes.get(j);
					JsonNode schemaName = getChild(schema, "@Namespace");
					if (schemaName != null) {
						refName = schemaName.asText();
					} else {
						// map annotation targets to the current namespace
						JsonNode annotations = getChild(schema, "Annotations");
						if (annotations != null) {
							JsonNode target = getChild(annotations, "@Target");
							if (target != null) {
								// Keyed by annotation target and later looked up as
								// "namespace.container". The value is the namespace whose table
								// receives that container's entity sets.
								nameMap.put(target.asText(), refName);
							}
						}

						// retrieve entity types
						JsonNode typeArray = getChild(schema, "EntityType");
						if ((typeArray != null) && (typeArray.isArray())) {
							ArrayNode types = (ArrayNode) typeArray;
							// get entity type name
							JsonNode typeNameNode = findChild(types, "@Name");
							if (typeNameNode == null) {
								// case: table must have a name
								throw ErrorFactory.create(9808, new Object[] { "@Name" });
							}

							// get type as table
							RestTable table = handler.findOrCreateTable(tables, refName, true);
							String name = typeNameNode.asText();
							RestOperation entry = new RestOperation(table);
							// The "type~" prefix is the key addEntitySets uses to find this entry,
							// so both places must use the same prefix.
							entry.setName("type~" + name);
							if (log.isEnabled()) {
								log.reset();
								log.add("schema", refName);
								log.add("type", name);
								log.log(Level.FINE, "ODataLoader.schema");
							}
							addProperties(types, entry);
						}
					}
				}
			}
		}

		// second pass: register the entity sets of the entity containers
		for (int i = 0; i < dataServiceNodes.size(); i++) {
			JsonNode schemas = getChild(dataServiceNodes.get(i), "Schema");
			if (schemas != null) {
				String sName;
				if (schemas.isArray()) {
					// The namespace is taken from the first schema element that carries
					// @Namespace.
					sName = findChild((ArrayNode) schemas, "@Namespace").asText();
				} else {
					sName = getChild(schemas, "@Namespace").asText();
				}

				// retrieve entity sets
				if (schemas.isObject()) {
					addEntitySets(sName, schemas, nameMap, tables, log);
				} else if (schemas.isArray()) {
					for (int j = 0; j < schemas.size(); j++) {
						addEntitySets(sName, schemas.get(j), nameMap, tables, log);
					}
				}
			}
		}

		// remove empty schemas other than the global one
		Iterator<Table> tableIt = tables.iterator();
		while (tableIt.hasNext()) {
			Table table = tableIt.next();
			if (table.getOperationCount() == 0) {
				if (!table.getName().equals(defaultSchema)) {
					tableIt.remove();
				}
			}
		}

		// Makes sure the default schema exists in the list, creating it if needed, before the list
		// is registered.
		handler.findOrCreateTable(tables, defaultSchema, true);
		// register the remaining tables
		handler.setTables(tables);
	}

	/**
	 * Handle EntityType reference in EntityContainer EntitySet
	 */
	private final void addEntitySets(String oSchemaName, JsonNode schemaNode, Map<String, String> nameMap,
			ArrayList<Table> tables, Tracer log) {
		JsonNode entityContainer = getChild(schemaNode, "EntityContainer");
		if ((entityContainer != null) && entityContainer.isArray()) {
			ArrayNode containerNodes = (ArrayNode) entityContainer;
			String containerName = findChild(containerNodes, "@Name").asText();
			// For example, namespace "NS" and container "Container" give the key "NS.Container".
			// Containers whose key has no annotation target are skipped entirely.
			String schemaName = nameMap.get(oSchemaName + '.' + containerName);
			if (schemaName != null) {
				// case: table is mapped to unique global schema
				RestTable table = handler.findOrCreateTable(tables, schemaName, false);
				for (int i = 0; i < containerNodes.size(); i++) {
					JsonNode member = getChild(containerNodes.get(i), "EntitySet");
					if (member != null) {
						String name, typeName;
						if (member.isArray()) {
							ArrayNode memberNode = (ArrayNode) member;
							name = findChild(memberNode, "@Name").asText();
							typeName = findChild(memberNode, "@EntityType").asText();
						} else {
							name = getChild(member, "@Name").asText();
							typeName = getChild(member, "@EntityType").asText();
						}
						// For example, "NS.Product" with schema "NS" gives the type name
						// "Product". Types from other namespaces are ignored.
						if (typeName.startsWith(schemaName + '.')) {
							// case: entity set has table as type and is defined
							// within the current namespace
							String tName = typeName.substring(schemaName.length() + 1);
							RestOperation entry = (RestOperation) table.findOperation("type~" + tName);
							// case: table for the given type has been found
							if (entry != null) {
								table.addAlias(entry, name);
								if (log.isEnabled()) {
									log.reset();
									log.add("type", tName);
									log.add("package", schemaName);
									log.add("name", name);
									log.log(Level.FINE, "ODataLoader.navigation");
								}

								// build table function for querying table collection
								String keyName = null;
								for (ColumnMetadata column : entry.getColumns()) {
									// Key sequence 0 marks the primary key set by addProperties.
									// The first such column is used.
									if (column.getKeySequence() == 0) {
										keyName = column.getName();
										break;
									}
								}
								// With a key, an entity set named "Products" gets the lookup
								// template "Products({ID})" as well as the collection template.
								// Without a key, only the collection template is set.
								if (keyName == null) {
									// case: the type does not contain a primary key
									entry.setTemplates(new PathTemplate[] { new PathTemplate(null, name + " value", false) });
								} else {
									// case: the type contains a primary key
									entry.setTemplates(new PathTemplate[] {
											new PathTemplate(null, name + "({" + keyName + "})", true),
											new PathTemplate(null, name + " value", false) });
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds columns only from "Property" children that are objects, and uses only the first key
	 * PropertyRef. The entry is registered with its source only if at least one column was found.
	 */
	private final void addProperties(JsonNode types, RestOperation entry) {
		// get PK name if there is one (assuming it is atomic)
		JsonNode pkNode = getChild(getChild(getChild(types, "Key"), "PropertyRef"), "@Name");
		String pkName = pkNode == null ? null : pkNode.asText();

		// add columns/properties/attributes
		List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
		for (int j = 0; j < types.size(); j++) {
			JsonNode entityPart = getChild(types.get(j), "Property");
			if ((entityPart != null) && entityPart.isObject()) {
				// iterate over columns
				ObjectNode property = (ObjectNode) entityPart;

				String name = getText(property, "@Name");
				String defValue = getText(property, "@DefaultValue");
				boolean nullable = !"false".equals(getText(property, "@Nullable"));
				int maxsize = getLength(property);
				int scale = getScale(property);
				String type = toSqlType(getText(property, "@Type"), maxsize, scale);

				// A negative length marks a fixed-length type. A zero length means none was
				// declared, which defaults to 16777215 for any binary type and 32767 otherwise.
				int size = Math.abs(maxsize);
				if (size == 0) {
					if (type.contains("Binary")) {
						size = 16777215;
					} else {
						size = 32767;
					}
				}
				// Drops the size suffix, so "VarChar(40)" becomes "VarChar". The size is passed
				// separately.
				RestColumn column = new RestColumn(entry, name, Utils.tokenAt(type, 0, '('), size,
						scale, null);
				if (!Utils.isEmpty(defValue)) {
					column.setDefaultValue(defValue);
				}

				// The key column is always unique and non-nullable, whatever @Nullable says.
				if (name.equals(pkName)) {
					column.setKeySequence(0); // PK
					column.setPrimaryKey(true);
					column.setUnique(true);
					column.setNullable(false);
				} else {
					column.setNullable(nullable);
				}
				columns.add(column);
			}
		}

		if (columns.size() > 0) {
			entry.setColumns(columns);

			// add to the data source
			entry.getSource().addOperation(entry);
		}
	}

	/**
	 * Retrieve the MaxLength/Precision/FixedLength length of the field.
	 */
	private final int getLength(ObjectNode property) {
		Integer maxSize = getInteger(property, "@MaxLength");
		Integer fixedSize = getInteger(property, "@FixedLength");
		Integer precision = getInteger(property, "@Precision");

		// Priority is MaxLength, then FixedLength (returned negated), then Precision, otherwise 0.
		// FixedLength 10 gives -10, which becomes "Char(10)". MaxLength "max" gives
		// Integer.MAX_VALUE, which becomes LongVarChar.
		int size = (maxSize != null && maxSize > 0) ? maxSize : 0;
		if (size != 0) {
			// case: size found
		} else if (fixedSize != null && fixedSize > 0) {
			return -fixedSize; // CHAR
		} else if (precision != null && precision > 0) {
			return precision;
		}
		return size;
	}

	/**
	 * Retrieve the scale of the field.
	 */
	private final int getScale(ObjectNode property) {
		Integer scale = getInteger(property, "@Scale");
		return scale == null ? 0 : scale;
	}

	/**
	 * A negative size selects the fixed variants Char and Binary. Sizes of 16777215 or more map to
	 * the long types. Time precision is capped at 9, so Precision 12 gives "Timestamp(9)". Unknown
	 * types fall back to "VarChar".
	 */
	private final String toSqlType(String type, int size, int scale) {
		boolean isFixed = size < 0;
		size = Math.abs(size);
		switch (type) {
			case "Edm.Binary": // BINARY
				if (size == 0) {
					return "VarBinary";
				} else if (size < 16777215l) {
					return (isFixed ? "Binary(" : "VarBinary(") + size + ")";
				}
				return "LongVarBinary(" + size + ")";
			case "Edm.Boolean": // BOOLEAN
				return "Boolean";
			case "Edm.Byte": // BYTE
				return "TinyInt";
			case "Edm.Date": // DATE
				return "Date";
			case "Edm.DateTime": // TIMESTAMP (without a time zone)
				return "Timestamp(" + Math.min(9, size) + ")";
			case "Edm.DateTimeOffset": // TIMESTAMP (with a time zone)
				return "TimestampWithTimezone(" + Math.min(9, size) + ")";
			case "Edm.Decimal": // DECIMAL
				return "Decimal(" + size + "," + Math.max(0, scale) + ")";
			case "Edm.Double": // DOUBLE
				return "Double";
			case "Edm.Single": // FLOAT
				return "Float";
			case "Edm.Guid": // GUID
				return "Guid";
			case "Edm.Int16": // INT16
				return "SmallInt";
			case "Edm.Int32": // INT32
				return "Integer";
			case "Edm.Int64": // INT64
				return "BigInt";
			case "Edm.SByte": // TINYINT
				return "TinyInt";
			case "Edm.String": // VARCHAR
				if (size == 0) {
					return "VarChar";
				} else if (size < 16777215l) {
					return (isFixed ? "Char(" : "VarChar(") + size + ")";
				}
				return "LongVarChar(" + size + ")";
			case "Edm.Time": // TIME
				return "Time(" + Math.min(9, size) + ")";
			case "Edm.TimeOfDay": // TIME
				return "Time(" + Math.min(9, size) + ")";
			default:
				return "VarChar";
		}
	}

	private static String getText(JsonNode obj, String name) {
		JsonNode node = getChild(obj, name);
		if (node == null) {
			return "";
		}
		return node.asText();
	}

	/**
	 * "max" maps to Integer.MAX_VALUE. A parsed value of zero or less returns null, as a missing
	 * attribute does.
	 */
	private static Integer getInteger(JsonNode obj, String name) {
		JsonNode node = getChild(obj, name);
		if (node == null) {
			return null;
		}
		String text = node.asText();
		if ("max".equals(text)) {
			return Integer.MAX_VALUE;
		}
		int value = Utils.parseInt(text);
		if (value <= 0) {
			return null;
		}
		return value;
	}

	/**
	 * @return null if child is not found
	 */
	private static JsonNode getChild(JsonNode obj, String name) {
		// The exact name is tried first. Otherwise the first key of the same kind, attribute ("@")
		// or element, that ends with ":name" wins. For example, "Edmx" matches "edmx:Edmx" and
		// "@Version" matches "@m:Version". The name must be non-empty. An array is searched part by
		// part, as findChild does.
		if (obj == null) {
			return null;
		}
		if (obj.isArray()) {
			return findChild((ArrayNode) obj, name);
		}
		JsonNode child = obj.get(name);
		if (child == null) {
			// For prefixed names, the namespace prefix can differ
			boolean isAttr = name.charAt(0) == '@';
			String search = ':' + (isAttr ? name.substring(1) : name);
			Iterator<Map.Entry<String, JsonNode>> iterator = obj.fields();
			while (iterator.hasNext()) {
				Map.Entry<String, JsonNode> entry = iterator.next();
				if (isAttr != (entry.getKey().charAt(0) == '@')) {
					continue;
				}
				if (entry.getKey().endsWith(search)) {
					return entry.getValue();
				}
			}
		}
		return child;
	}

	/**
	 * Returns the named child of the first object element that has one. Elements that are not
	 * objects are skipped.
	 */
	private static JsonNode findChild(ArrayNode obj, String name) {
		for (int i = 0; i < obj.size(); i++) {
			JsonNode temp = obj.get(i);
			if (temp.isObject()) {
				JsonNode result = getChild(temp, name);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
