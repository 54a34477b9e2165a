/*
 * Runs SQL through JiraTestDriver against the RestStub process that Stub starts. It checks the
 * HTTP requests each query makes, how result pages are joined, how errors surface, and what the
 * _CONFIGURATION table holds. column is the shared helper that returns the first column of a query
 * as strings, and SchemaTest uses it too. The last two tests start their own HttpServer through
 * serve, to give bodies the stub data cannot: HTML-wrapped JSON, escaped and nested members, wide
 * characters, and tokens holding quotes.
 */
package com.ibm.fluidquery.jdbc.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/**
 * Queries through the driver against the stand-in service.
 */
public class QueryTest {

  static List<String> column(final Connection c, final String sql) throws SQLException {
    final List<String> values = new ArrayList<String>();
    // Reading until next() is false makes the driver fetch every page, and the request counts in
    // these tests depend on that.
    final ResultSet rs = c.createStatement().executeQuery(sql);
    while (rs.next()) {
      values.add(rs.getString(1));
    }
    return values;
  }

  @Test
  public void tableComesBackWholeAndInOrderOverSeveralPages() throws Exception {
    final Connection c = Stub.connect("stub.rest", ";WSFS=3");
    final List<ResultSet> result = new ArrayList<ResultSet>();
    // executeQuery alone produces all three requests, before any row is read. With WSFS=3 and
    // seven issues, offsets 0, 3 and 6 are asked, and the last page holds only issue 7.
    final List<String> requests = Stub.requestsOf(() -> result.add(c.createStatement().executeQuery("SELECT * FROM JIRA.issues")));
    assertEquals(Arrays.asList("GET /rest/api/2/search?startAt=0&maxResults=3", "GET /rest/api/2/search?startAt=3&maxResults=3",
        "GET /rest/api/2/search?startAt=6&maxResults=3"), requests);
    final ResultSet rs = result.get(0);
    assertEquals("Integer", rs.getMetaData().getColumnTypeName(1));
    assertEquals("VarChar", rs.getMetaData().getColumnTypeName(2));
    assertEquals("JSON", rs.getMetaData().getColumnTypeName(3));
    // Ids 1 to 7 in order show that the pages were joined in offset order, with none lost or
    // repeated.
    for (int id = 1; id <= 7; id++) {
      assertTrue(rs.next());
      assertEquals(id, rs.getInt("id"));
    }
    assertFalse(rs.next());
  }

  @Test
  public void pagingModes() throws Exception {
    // With WSFS=3 the page size stays 3 even when LIMIT is 2, and the driver cuts that page to two
    // rows without asking for more. Seven token-paged rows at three a page take three requests.
    // projects answers in one request with two rows, so OFFSET 1 leaves one, APP, and LIMIT 5 is
    // never reached.
    final Connection c = Stub.connect("stub.rest", ";WSFS=3");
    // offset paging: LIMIT and OFFSET reach the service as the first page's offset
    assertEquals(Arrays.asList("GET /rest/api/2/search?startAt=3&maxResults=3"), Stub.requestsOf(
        () -> assertEquals(Arrays.asList("APP-1", "APP-2"), column(c, "SELECT key FROM issues LIMIT 2 OFFSET 3"))));
    // token paging: each page's token asks for the next
    assertEquals(3, Stub.requestsOf(() -> assertEquals(7, column(c, "SELECT key FROM tokenissues").size())).size());
    // no paging: one request; LIMIT and OFFSET are taken from its rows
    assertEquals(1, Stub.requestsOf(() -> assertEquals(Arrays.asList("APP"), column(c, "SELECT key FROM projects LIMIT 5 OFFSET 1"))).size());
    // a service that answers a smaller page than asked (5 of 1000) is followed
    final Connection wide = Stub.connect("stub.rest", "");
    // With no WSFS the page size is 1000, but the stub answers at most 5 rows. The driver then
    // asks from startAt=5 with maxResults=5, the size it was actually given, and stops after the
    // two-row page that brings the total to 7.
    assertEquals(Arrays.asList("GET /rest/api/2/search?startAt=0&maxResults=1000", "GET /rest/api/2/search?startAt=5&maxResults=5"),
        Stub.requestsOf(() -> assertEquals(7, column(wide, "SELECT id FROM issues").size())));
  }

  @Test
  public void errorsAndHttpRules() throws Exception {
    final Connection c = Stub.connect("stub.rest", "");
    // the model's #http rule ignores the 404 of a missing path
    assertEquals(0, column(c, "SELECT * FROM missing").size());
    // An unknown table fails with its name in the message. So does an unknown column, and a DELETE
    // fails with the whole statement quoted.
    assertQueryError(c, "SELECT * FROM nothere", "nothere");
    assertQueryError(c, "SELECT key, nope FROM issues", "nope");
    assertQueryError(c, "DELETE FROM issues", "DELETE FROM issues");
    // a failed response without a rule fails, here while the path-only table is sampled
    try {
      // The table is sampled while the connection opens, so the 401 surfaces from
      // DriverManager.getConnection and not from a query, with code 9830 and the status in the
      // message.
      Stub.connect("stub.rest", ";Password=wrong");
      fail("connected");
    } catch (final SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("[9830] The service answered HTTP 401"));
    }
  }

  private static void assertQueryError(final Connection c, final String sql, final String name) {
    try {
      c.createStatement().executeQuery(sql);
      fail(sql);
    } catch (final SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(name));
    }
  }

  @Test
  public void configurationRowHoldsTheModel() throws Exception {
    // The compact and pretty texts differ but parse to equal JSON trees, so PrettyPrint changes
    // only the layout.
    final String compact = column(Stub.connect("stub.rest", ""), "SELECT CONTENT FROM JIRA._CONFIGURATION").get(0);
    final String pretty = column(Stub.connect("stub.rest", ";PrettyPrint=true"), "SELECT CONTENT FROM _CONFIGURATION").get(0);
    assertFalse(compact.contains("\n"));
    assertTrue(pretty.contains("\n"));
    final JsonNode model = new ObjectMapper().readTree(compact);
    assertEquals(model, new ObjectMapper().readTree(pretty));
    // #path holds the request path and then, after a space, a second word, here issues.
    assertEquals("/rest/api/2/search issues", model.path("issues").path("#path").asText());
  }

  /** A server on a free loopback port answering each request with the body given for its URI. */
  private static HttpServer serve(final String type, final Function<URI, String> answer) throws IOException {
    // Port 0 lets the system pick a free port, which the tests read back through getAddress. A
    // backlog of 0 means the system default.
    final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      // Every request gets status 200, with the full body length declared before the body is
      // written, and close ends the exchange.
      final byte[] body = answer.apply(ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    return server;
  }

  @Test
  public void htmlWrappedResponseIsReadAsItsText() throws Exception {
    // The JSON sits inside pre, with HTML entities. The expected "a<b" shows that the driver both
    // strips the markup and unescapes &quot; and &lt; before it parses.
    final HttpServer server = serve("text/html",
        uri -> "<html><body><pre>[{&quot;id&quot;: 1, &quot;name&quot;: &quot;a&lt;b&quot;}]</pre></body></html>");
    try {
      // connectTo puts this server's port in the URL, so the html.rest resource model is served
      // against this server and not the shared stub.
      final Connection c = Stub.connectTo(server.getAddress().getPort(), QueryTest.class.getResource("html.rest").toString(), "");
      assertEquals(Arrays.asList("a<b"), column(c, "SELECT name FROM rows"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void resultsAndSettingsAreFoundPastEscapesNestingAndWideCharacters() throws Exception {
    final HttpServer server = serve("application/json", uri -> {
      switch (uri.getPath()) {
      case "/escaped":
        // \/ is the JSON escape of a slash, and the rows array must still be found after it.
        return "{\"self\": \"http:\\/\\/host\\/x\", \"rows\": [{\"id\": 1}, {\"id\": 2}]}";
      case "/nested":
        return "{\"page\": {\"size\": 2}, \"rows\": [{\"id\": 1}, {\"id\": 2}]}";
      case "/wide":
        // The surrogate pair is a single character outside the basic plane, and the rows after it
        // must still be found.
        return "{\"note\": \"\uD83D\uDE00\", \"rows\": [{\"id\": 1}, {\"id\": 2}]}";
      // getQuery is the decoded query, so the driver must send the token as next=a"b, unescaped
      // from its JSON form. Any other query gives an empty page, which ends paging.
      default:
        // token paging: the first page's token, with an escaped quote, asks for the second
        return uri.getQuery() == null ? "{\"meta\": {\"next\": \"a\\\"b\"}, \"rows\": [{\"id\": 1}]}"
            : "next=a\"b".equals(uri.getQuery()) ? "{\"rows\": [{\"id\": 2}]}" : "{\"rows\": []}";
      }
    });
    try {
      final Connection c = Stub.connectTo(server.getAddress().getPort(), QueryTest.class.getResource("scan.rest").toString(), "");
      // Each table must give ids 1 and 2 in order. For tokens, id 1 comes from the first page and
      // id 2 from the page its token asks for.
      for (final String table : new String[] { "escaped", "nested", "wide", "tokens" }) {
        assertEquals(table, Arrays.asList("1", "2"), column(c, "SELECT id FROM " + table));
      }
    } finally {
      // stop(0) closes the server at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
