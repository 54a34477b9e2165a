/*
 * Checks the model document that a connection builds and exposes through JIRA._CONFIGURATION. It
 * covers a write and re-read of that document, how a table given only by a path is sampled and its
 * VarChar sizes derived, how the SchemaMap setting saves the model as a .rest file and an XML map,
 * and how a name pattern builds table names. model reads the document as a Jackson tree. The
 * TemporaryFolder rule gives each test a fresh folder that is deleted afterwards.
 */
package com.ibm.fluidquery.jdbc.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraSchema;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RegexNameMapper;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestOperation;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestTable;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model document, sampling, the saved .rest file and the schema map.
 */
public class SchemaTest {
  private static final ObjectMapper JSON = new ObjectMapper();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Parses the CONTENT value of the configuration table's first row.
   */
  static JsonNode model(final Connection c) throws Exception {
    return JSON.readTree(QueryTest.column(c, "SELECT CONTENT FROM JIRA._CONFIGURATION").get(0));
  }

  @Test
  public void modelReadWrittenAndReadAgainIsTheSame() throws Exception {
    final JsonNode first = model(Stub.connect("stub.rest", ""));
    final File copy = folder.newFile("copy.rest");
    Files.write(copy.toPath(), JSON.writeValueAsBytes(first));
    // Reconnects to the same stub port with the written copy as the model. Equal trees show that
    // nothing is lost or added in the round trip.
    assertEquals(first, model(Stub.connectTo(Stub.port, copy.toURI().toString(), "")));
    // "labels[]" is a member name as the model spells it, and /priority/name walks into a nested
    // object. Both keep the declared varchar(40).
    assertEquals("varchar(40)", first.at("/issues/fields/labels[]").asText());
    assertEquals("varchar(40)", first.at("/issues/fields/priority/name").asText());
    assertEquals("ignored", first.at("/#http/0/#message").asText());
  }

  @Test
  public void pathOnlyTableIsSampledAndSized() throws Exception {
    // With default settings the sampled name column of priorities becomes varchar(64).
    assertEquals("varchar(64)", model(Stub.connect("stub.rest", "")).at("/priorities/name").asText());
    // MinVarcharSize=1 with DefaultVarcharSize=2x scales a size taken from the sampled values,
    // giving varchar(14) for name. The members come back as #path followed by the columns, in the
    // order listed.
    final JsonNode scaled = model(Stub.connect("stub.rest", ";MinVarcharSize=1;DefaultVarcharSize=2x")).path("priorities");
    assertEquals(Arrays.asList("#path", "id", "name", "statusColor"), JSON.convertValue(scaled.fieldNames(), java.util.List.class));
    assertEquals("varchar(14)", scaled.path("name").asText());
    // MaxVarcharSize caps the size: 100 exceeds 10, so varchar(10) is used.
    assertEquals("varchar(10)", model(Stub.connect("stub.rest", ";MinVarcharSize=1;DefaultVarcharSize=100;MaxVarcharSize=10")).at("/priorities/name").asText());
  }

  @Test
  public void savedRestFileIsKeptReplacedOrBackedUp() throws Exception {
    // The files are named after the user, U for User=u, inside the SchemaMap folder.
    final File dir = folder.newFolder();
    final File rest = new File(dir, "U.rest");
    final File backup = new File(dir, "U.rest.bak");
    final String map = ";SchemaMap=" + dir;
    // ForceNew writes U.rest on every connect.
    Stub.connect("stub.rest", map + ";CreateMap=ForceNew");
    assertTrue(rest.isFile());
    // ForceNew replaces the file, changed or not, with no backup
    Stub.connect("stub.rest", map + ";CreateMap=ForceNew;PrettyPrint=true");
    assertTrue(new String(Files.readAllBytes(rest.toPath())).contains("\n"));
    assertFalse(backup.exists());
    // otherwise the same content leaves it alone
    new File(dir, "U.xml").delete();
    // A fixed old timestamp lets the next check tell whether the file was rewritten, whatever the
    // clock's resolution.
    rest.setLastModified(1000000000000L);
    // The file still holds the pretty text from the last ForceNew run, so the same PrettyPrint
    // setting produces the same content and the file stays untouched.
    Stub.connect("stub.rest", map + ";CreateMap=NotExist;PrettyPrint=true");
    assertEquals(1000000000000L, rest.lastModified());
    // and changed content moves the old file to .rest.bak
    new File(dir, "U.xml").delete();
    // Compact output now differs from the pretty file, so the old file becomes U.rest.bak and the
    // compact text takes its place.
    Stub.connect("stub.rest", map + ";CreateMap=NotExist");
    assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("\n"));
    assertFalse(new String(Files.readAllBytes(rest.toPath())).contains("\n"));
  }

  @Test
  public void schemaMapIsWrittenOnceAndReadBack() throws Exception {
    final String map = ";SchemaMap=" + folder.getRoot() + ";CreateMap=NotExist";
    // The first connect builds the model, sampling priorities over HTTP, and writes U.xml.
    assertTrue(Stub.requestsOf(() -> Stub.connect("stub.rest", map)).contains("GET /rest/api/2/priority"));
    assertTrue(new File(folder.getRoot(), "U.xml").isFile());
    final Connection[] again = new Connection[1];
    // The second connect reads U.xml and makes no request at all, even with another WSFS. The
    // one-element array lets the lambda hand the connection out.
    assertEquals(0, Stub.requestsOf(() -> again[0] = Stub.connect("stub.rest", map + ";WSFS=3")).size());
    // the XML keeps the tables, operations, columns, settings, version and #http rules
    assertEquals(model(Stub.connect("stub.rest", "")), model(again[0]));
    // The version, 2, is read back from the map along with the rest.
    assertEquals("2", again[0].getMetaData().getDatabaseProductVersion());
    assertEquals(0, QueryTest.column(again[0], "SELECT * FROM missing").size());
    // Paging still works from the map: with WSFS=3, offsets 2 and 3 give WEB-3 and APP-1.
    assertEquals(Arrays.asList("WEB-3", "APP-1"), QueryTest.column(again[0], "SELECT key FROM issues LIMIT 2 OFFSET 2"));
    // Session, the default, writes nothing
    final File session = folder.newFolder();
    // Without CreateMap the Session default applies, and the folder stays empty.
    Stub.connect("stub.rest", ";SchemaMap=" + session);
    assertEquals(0, session.list().length);
  }

  @Test
  public void namePatternJoinsTheGroupsThatTookPart() {
    final JiraSchema schema = new JiraSchema(null, null, null);
    // Group 2 is optional. The table name joins the groups that matched with "_", so issues_v2
    // gives issues_2, and issues, where group 2 took no part, gives issues with no trailing
    // underscore.
    schema.setNamePattern(Pattern.compile("(\\w+?)(?:_v(\\d+))?"));
    final NameMapper mapper = new RegexNameMapper().bind(schema);
    final RestOperation op = new RestOperation(new RestTable(schema));
    op.setName("issues_v2");
    assertEquals("issues_2", mapper.getTableName(op));
    op.setName("issues");
    assertEquals("issues", mapper.getTableName(op));
  }
}
