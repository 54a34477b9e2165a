/*
 * Checks three start-up paths of the Jira driver: the text its main method prints, a connect
 * through the plain jdbc:fluidquery:jira prefix that fails with error 9820 once the bundled model
 * is checked, and what DDBulkLoadFactory.getInstance answers for a null, a foreign, an open and a
 * closed connection. connectTest is shared with other tests. It opens a connection through
 * JiraTestDriver, whose model comes from the model.rest resource beside this class.
 */
package com.ibm.fluidquery.jdbc.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoadFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The driver's start, its connect path up to the bundled model's check, and the bulk-load factory.
 */
public class DriverStartTest {

  /**
   * Loading JiraTestDriver runs its static block, which registers the jiratest prefix; without it
   * DriverManager finds no driver for the URL. The settings are appended right after the Model
   * value, so they must be empty or start with ';', as in ";WSFS=3".
   */
  static Connection connectTest(final String settings) throws Exception {
    Class.forName(JiraTestDriver.class.getName());
    final String model = DriverStartTest.class.getResource("model.rest").toURI().toString();
    return DriverManager.getConnection("jdbc:fluidquery:jiratest://;User=u;Password=p;Model=" + model + settings);
  }

  @Test
  public void mainPrintsNameVersionBuildAndPropertyGroups() {
    // System.out is swapped for the buffer only while main runs and is restored in finally, so a
    // main that throws does not leave later tests printing into the buffer.
    final PrintStream out = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      JiraDriver.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    final String text = buffer.toString();
    assertTrue(text, text.startsWith("Jira JDBC driver\nAdapter version: 1\nBuild id: 1.0.0001\n"));
    // Each group is printed by name, with its properties indented two spaces as "key = default";
    // an empty default leaves nothing after "= ", as config shows.
    assertTrue(text, text.contains("Security:\n  encryptionmethod = SSL\n"));
    assertTrue(text, text.contains("  wsfetchsize = 1000\n"));
    assertTrue(text, text.contains("REST Settings:\n  config = \n  threshold = 0.0\n"));
  }

  @Test
  public void jiraConnectStopsAtTheModelCheck() {
    try {
      // Port 1 is never needed: the test expects the failure to come from the check of the bundled
      // schema resource, with code 9820.
      DriverManager.getConnection("jdbc:fluidquery:jira://localhost:1;User=u;Password=p");
      fail("connected");
    } catch (final SQLException e) {
      assertEquals(9820, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("[9820] The bundled schema resource failed its checksum"));
    }
  }

  @Test
  public void bulkLoadFactoryAnswersForEachKindOfConnection() throws Exception {
    assertBulkLoadError(null, "No connection was given.");
    // The dynamic proxy answers isClosed with false and every other method with null. This gives
    // an open Connection that this driver did not make, so the refusal must come from its type and
    // not from its state.
    final Connection foreign = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { Connection.class }, (p, m, a) -> m.getName().equals("isClosed") ? false : null);
    assertBulkLoadError(foreign, "The connection is not a connection of this driver.");
    final Connection c = connectTest("");
    // The factory hands back the very connection it was given. After close the same object is
    // refused, so the closed check happens on each call.
    assertSame(c, DDBulkLoadFactory.getInstance(c).getConnection());
    c.close();
    assertBulkLoadError(c, "The connection is closed.");
  }

  private static void assertBulkLoadError(final Connection c, final String text) {
    try {
      DDBulkLoadFactory.getInstance(c);
      fail("no error");
    } catch (final SQLException e) {
      assertEquals(text, e.getMessage());
      // Every refusal carries SQLState HY000, the general-error class, whatever the message.
      assertEquals("HY000", e.getSQLState());
    }
  }
}
