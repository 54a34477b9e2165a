/*
 * Holds the schema for a REST data source and persists it as a JSON ".rest" file. load discovers
 * the schema by trying, in order, OData sniffing, a DSO document, an OpenAPI document, and finally
 * the CreateStrategy fallback, and records which syntax won. toJson builds the persisted document
 * from the settings, HTTP actions and every operation that has columns, and serialize turns that
 * into bytes. save writes the bytes through the session's file store, and writeFile keeps one
 * ".bak" copy. readXml and writeXml carry the same settings, syntax and version as XML attributes.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.DataAdapter;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpAction;
import com.ibm.fluidquery.jiraphoenix.api.core.JsonPrinter;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.core.XmlSupport;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.JsonFetcher;
import com.ibm.fluidquery.jiraphoenix.api.Table;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.schematool.SchemaEntry;
import com.ibm.fluidquery.jiraphoenix.sql.lib.FileStore;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class RestAdapter extends BaseAdapter {
	public static final String autorestNamespace = "http://datadirect.com/cloud/native/autorest";
	public static final String namespacePrefix = "r";
	public static final String configurationName = "_CONFIGURATION";
	protected String version;
	/**
	 * RESTY is the default syntax, so it is never written to XML or JSON; only other syntaxes
	 * appear as "restSyntax" or "#syntax".
	 */
	private Syntax syntax = Syntax.RESTY;
	private Pattern namePattern;
	private RestSettings restConfig;

	public RestAdapter(LocalMetadata local_meta, DataAdapter adapter, PropertyMap props) {
		super(local_meta, adapter, props);
	}

	@Override
	protected Table createTable() {
		return new RestTable(this);
	}

	@Override
	protected void writeXml(XMLStreamWriter xmlw) throws XMLStreamException {
		super.writeXml(xmlw);
		xmlw.writeNamespace(namespacePrefix, autorestNamespace);
		if (restConfig != null) {
			restConfig.write(xmlw);
		}
		if (syntax != Syntax.RESTY) {
			xmlw.writeAttribute("restSyntax", syntax.toString());
		}
		if (version != null) {
			xmlw.writeAttribute("version", version);
		}
	}

	@Override
	public void readXml(XMLStreamReader r) throws XMLStreamException {
		super.readXml(r);
		XmlSupport.Attributes result = RestSettings.read(r);
		if (!result.isEmpty()) {
			restConfig = new RestSettings(result);
		}
		version = r.getAttributeValue(null, "version");
		String syntaxString = r.getAttributeValue(null, "restSyntax");
		// The syntax is reset first so that a missing or unrecognised attribute falls back to
		// RESTY; the name comparison ignores case.
		setSyntax(Syntax.RESTY);
		for (Syntax syntax : Syntax.values()) {
			if (syntax.toString().equalsIgnoreCase(syntaxString)) {
				setSyntax(syntax);
				break;
			}
		}
	}

	@Override
	protected void initialize(DataSource ds) {
		load(ds, false);
	}

	@Override
	protected void load(DataSource ds, boolean debug) {
		RestDataSource rest = (RestDataSource) ds;
		URI uri = rest.getUri();

		Scanner scanner = rest.createScanner();

		JsonNode rootout = null;

		if (tracer.isEnabled()) {
			tracer.reset();
			if (uri != null) {
				tracer.add("uri", uri.toString());
			}
			tracer.log(Level.FINE, "init-add");
		}

		// A successful OData sniff skips the HTTP fetch entirely, so rootout stays null and only
		// the fallback strategy could run afterwards.
		boolean loaded = new ODataLoader(this).sniff(ds, uri);
		JsonFetcher httpClient = null;
		if (!loaded && uri != null) {
			httpClient = new JsonFetcher();
			try {
				rootout = httpClient.fetch(ds, uri.toString());
			} catch (IOException ex) {
				throw ErrorFactory.wrap(ex);
			}
		}

		// DSO is tried before OpenAPI on the same fetched document, so a document accepted by both
		// is treated as DSO.
		if (!loaded && rootout != null) {
			loaded = new DsoLoader(this).load(ds, scanner, uri, rootout);
			if (loaded) {
				syntax = Syntax.DSO;
			}
		}
		if (!loaded && rootout != null) {
			loaded = new OpenApiLoader(this).load(ds, scanner, uri, rootout);
			if (loaded) {
				syntax = Syntax.OPENAPI;
			}
		}

		if (!loaded) {
			// The fallback receives httpClient and rootout even when they are null, which happens
			// when uri is null or an earlier loader succeeded.
			loaded = createStrategy().load(ds, scanner, httpClient, rootout);
		}

		if (!loaded) {
			throw ErrorFactory.create(9809, new Object[] { uri });
		}

		// An auth type that sends the credential as a URL parameter or an
		// HTTP header needs the matching property to be set.
		String authType = ds.getAuthPolicy().getType();
		String key = null;
		switch (authType) {
		case "UrlParameter":
			key = "authParam";
			break;
		case "HttpHeader":
			key = "authHeader";
			break;
		}
		// The property is looked up in lower case, so "UrlParameter" requires "authparam" and
		// "HttpHeader" requires "authheader"; other auth types need no property.
		if (key != null && !hasProperty(key.toLowerCase())) {
			throw ErrorFactory.create(9810, new Object[] { authType, key });
		}
	}

	protected CreateStrategy createStrategy() {
		return new CreateStrategy(this);
	}

	/**
	 * Produces the bytes that save writes: compact JSON by default, or output from JsonPrinter
	 * when the "prettyprint" option is set.
	 */
	public byte[] serialize(DataSource ds, Scanner scan) {
		JsonNode out = toJson(scan);

		// If the data source has no prettyprint option, then
		// default to a compact printing with the fast writer.
		if (!ds.getOptions().isSet("prettyprint")) {
			try {
				return Utils.MAPPER.writer().writeValueAsBytes(out);
			} catch (JsonProcessingException ex) {
				// Fall back to the pretty printer below.
			}
		}

		// Use our internal pretty printer when prettyprint is set
		// or the compact writer failed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JsonPrinter.print(baos, out, -1);
		return baos.toByteArray();
	}

	@Override
	public void loadTables(DataSource child, ArrayList<SchemaEntry> tables) {
		// The configuration table and operation are added before the base class loads tables, so
		// they are always present in the loaded schema.
		ensureConfigTable();
		super.loadTables(child, tables);
	}

	@Override
	public void save(DataSource ds) {
		FileStore fs = connection.getSession().getFileStore();

		// Nothing is written when the store is read-only. When the store does not support backups,
		// writeFile skips the existing-file handling.
		if (fs.isWritable()) {
			Scanner scan = ((RestDataSource) ds).createScanner();
			final byte[] json = serialize(ds, scan);
			final String file = connection.getName() + ".rest";
			writeFile(fs, file, json, !fs.supportsBackup());
		}
	}

	/**
	 * Header entries use '#'-prefixed keys and come before the operations, in this order:
	 * settings, hostname, version, syntax, HTTP actions.
	 */
	public JsonNode toJson(Scanner scan) {
		ObjectNode outroot = Utils.MAPPER.createObjectNode();
		if (getRestConfig() != null) {
			getRestConfig().writeTo(outroot, null);
		}
		if (!Utils.isEmpty(hostname)) {
			outroot.put("#hostname", hostname);
		}
		if (!Utils.isEmpty(version)) {
			outroot.put("#version", version);
		}
		if (syntax != Syntax.RESTY) {
			outroot.put("#syntax", syntax.toString());
		}
		if (httpActions != null) {
			ArrayNode out = Utils.MAPPER.createArrayNode();
			outroot.set("#http", out);
			writeHttpActions(out);
		}

		for (int i = 0; i < getTableCount(); i++) {
			RestTable ct = (RestTable) getTable(i);
			for (int j = 0; j < ct.getOperationCount(); j++) {
				RestOperation co = (RestOperation) ct.getOperation(j);
				// Operations without columns are left out of the file, so they are not saved or
				// restored.
				if (co.getColumns() == null || co.getColumns().length == 0) {
					continue;
				}
				co.writeTo(outroot, scan);
			}
		}
		return outroot;
	}

	// Action codes are keyed as operation ordinal * 1000 + code.
	private final void writeHttpActions(ArrayNode out) {
		for (OperationType op : OperationType.values()) {
			if (op == OperationType.DELETE || op == OperationType.INSERT || op == OperationType.UPDATE) {
				continue;
			}
			for (Map.Entry<Integer, List<HttpAction>> e : httpActions.entrySet()) {
				if (e.getKey() >= op.ordinal() * 1000 && e.getKey() < (op.ordinal() + 1) * 1000) {
					for (HttpAction action : e.getValue()) {
						ObjectNode n = Utils.MAPPER.createObjectNode();
						n.put("#code", e.getKey() % 1000);
						n.put("#operation", op.toString());
						n.put("#action", action.getAction().toString());
						if (action.getMatch() != null) {
							n.put("#match", action.getMatch());
						}
						if (action.getMessage() != null) {
							n.put("#message", action.getMessage());
						}
						out.add(n);
					}
				}
			}
		}
	}

	protected void writeFile(FileStore fs, String file, byte[] json, boolean skipBackup) {
		// An existing file is left alone only when its bytes equal the new JSON. In "ForceNew"
		// schema mode the old file is deleted without a backup.
		if (!skipBackup && fs.exists(file)) {
			if (!Utils.nullToEmpty(connection.getSession().getSettings().getSchemaMode())
					.equalsIgnoreCase("ForceNew")) {
				// Read the file and compare the content. If it is the same ignore.
				try (InputStream in = fs.open(file)) {
					byte[] content = Utils.readFully(in, null);
					// A leading UTF-8 byte-order mark is stripped before comparing, so a file
					// saved with one still counts as unchanged.
					if (content.length >= 3 && content[0] == (byte) 0xEF && content[1] == (byte) 0xBB
							&& content[2] == (byte) 0xBF) {
						byte[] copy = new byte[content.length - 3];
						System.arraycopy(content, 3, copy, 0, copy.length);
						content = copy;
					}
					if (Arrays.equals(content, json)) {
						return;
					}
				} catch (IOException ex) {
					throw ErrorFactory.wrap(ex);
				}
				// Only one backup is kept: any earlier ".rest.bak" is deleted before the current
				// file is renamed to it.
				final String rename = connection.getName() + ".rest.bak";
				fs.delete(rename);
				fs.rename(file, rename);
			} else {
				fs.delete(file);
			}
		}

		// Write a new schema file.
		try (OutputStream out = fs.create(file, false)) {
			out.write(json);
		} catch (IOException ex) {
			throw ErrorFactory.wrap(ex);
		}
	}

	/**
	 * Guarantees a table named after the schema that holds a "_CONFIGURATION" operation with an
	 * integer key ID and a longvarchar CONTENT column. The table becomes the default only if it is
	 * the first table added.
	 */
	private final void ensureConfigTable() {
		RestTable t = (RestTable) findTable(getSchemaName());
		if (t == null) {
			t = new RestTable(this);
			t.setName(getSchemaName());
			t.setDefault(getTableCount() == 0);
			addTable(t);
		}

		RestOperation o = (RestOperation) t.findOperation(configurationName);
		if (o == null) {
			ObjectNode s = Utils.MAPPER.createObjectNode();
			s.put("ID", "integer,#key");
			s.put("CONTENT", "longvarchar");
			o = new RestOperation(t, configurationName, s, null);
			t.addOperation(o);
		}
	}

	protected abstract String getSchemaName();

	final RestTable findDefaultTable(ArrayList<Table> tables, boolean create) {
		return findOrCreateTable(tables, getSchemaName(), create);
	}

	/**
	 * Matching is by exact, case-sensitive name. A newly created table is the default only when
	 * the list was empty, and it is appended to the caller's list rather than to the adapter.
	 */
	final RestTable findOrCreateTable(ArrayList<Table> tables, String name, boolean create) {
		for (Table t : tables) {
			if (t.getName().equals(name)) {
				return (RestTable) t;
			}
		}
		if (!create) {
			return null;
		}
		RestTable table = new RestTable(this);
		table.setName(name);
		if (tables.isEmpty()) {
			table.setDefault(true);
		}
		tables.add(table);
		return table;
	}

	final void setVersion(String version) {
		this.version = version;
	}

	final void setRestConfig(RestSettings config) {
		this.restConfig = config;
	}

	public RestSettings getRestConfig() {
		return restConfig;
	}

	@Override
	public String getDescription() {
		return null;
	}

	public void setNamePattern(Pattern namePattern) {
		this.namePattern = namePattern;
	}

	public Pattern getNamePattern() {
		return namePattern;
	}

	public Syntax getSyntax() {
		return syntax;
	}

	public void setSyntax(Syntax syntax) {
		this.syntax = syntax;
	}

}
