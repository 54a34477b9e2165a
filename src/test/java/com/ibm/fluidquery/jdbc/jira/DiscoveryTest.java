/*
 * Connects to the stub service with an OData and an OpenAPI discovery source. Through JDBC
 * metadata, the model dump and real queries, it checks the tables, the column types, the saved
 * schema map and the paged requests that discovery yields.
 */
package com.ibm.fluidquery.jdbc.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Schema discovery from an OData service and an OpenAPI document.
 */
public class DiscoveryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void odataMetadataBecomesTablesReadOverPages() throws Exception {
    // ForceNew makes the schema map store writable, so the discovered schema is written into the
    // temporary folder.
    final Connection c = Stub.connect("/odata", ";ServerPath=odata;WSFS=3;CreateMap=ForceNew;SchemaMap=" + folder.getRoot());
    final ResultSet tables = c.getMetaData().getTables(null, "Stub", "%", null);
    assertTrue(tables.next());
    assertEquals("Products", tables.getString("TABLE_NAME"));
    final JsonNode model = SchemaTest.model(c);
    assertEquals("ODATA4", model.path("#syntax").asText());
    final JsonNode product = model.path("type~Product");
    assertEquals("Products value", product.path("#path").asText());
    // The key property is an integer marked #key in the model text.
    assertEquals("integer,#key", product.path("ID").asText());
    assertEquals("varchar(40)", product.path("Name").asText());
    assertEquals("double", product.path("Price").asText());
    // The file is named after the data source plus .xml, as LocalMetadata.load writes it.
    final String xml = new String(Files.readAllBytes(new File(folder.getRoot(), "U.xml").toPath()));
    assertTrue(xml, xml.contains("keyPath=\"Products({ID})\""));
    // properties without Nullable may hold nulls; the key may not
    assertTrue(xml, xml.contains("nullable=\"true\"") && xml.contains("nullable=\"false\""));
    // %24 is the URL-encoded $; the five rows come in two requests of at most three rows each,
    // skip 0 and then skip 3.
    assertEquals(Arrays.asList("GET /odata/Products?%24skip=0&%24top=3", "GET /odata/Products?%24skip=3&%24top=3"),
        Stub.requestsOf(() -> assertEquals(Arrays.asList("1", "2", "3", "4", "5"), QueryTest.column(c, "SELECT ID FROM Stub.Products"))));
  }

  @Test
  public void openApiGetPathsAreTables() throws Exception {
    // No CreateMap is given here, so this test checks only the discovered model and its rows.
    final Connection c = Stub.connect("/openapi.json", ";ServerPath=api");
    assertEquals("OPENAPI", SchemaTest.model(c).path("#syntax").asText());
    assertEquals(Arrays.asList("Bread", "Milk", "Cheese", "Apples", "Coffee"), QueryTest.column(c, "SELECT Name FROM products"));
  }
}
