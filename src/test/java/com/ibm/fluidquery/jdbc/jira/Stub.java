/*
 * Starts one RestStub process per test JVM on a free port and builds jiratest URLs that point the
 * test driver at it. url must run before any connect or request count; connect and requestsOf both
 * call it. A daemon thread reads the stub's standard output, one "GET <uri>" line per request,
 * into requests. requestsOf cuts out the lines an action caused by waiting until the list stops
 * growing.
 */
package com.ibm.fluidquery.jdbc.jira;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/RestStub.java (user u, password p) once for the tests, and connects the test driver
 * to it. The stub's request lines are kept in requests.
 */
final class Stub {
  static final List<String> requests = new CopyOnWriteArrayList<String>();
  static int port;

  private Stub() {
  }

  static synchronized String url() throws Exception {
    if (port == 0) {
      // A ServerSocket on port 0 picks a free port. The socket is closed again so that the stub
      // process can bind that port.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      // The java launcher runs the single source file directly, relative to the working folder, so
      // the tests must run where stubs/ sits. Errors share the output stream.
      final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "stubs/RestStub.java", Integer.toString(port), "u", "p").redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
      final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // The first line is the listening message. Blocking on it means no connect happens before
      // the server is up, and it keeps that line out of requests.
      out.readLine();
      final Thread reader = new Thread(() -> out.lines().forEach(requests::add));
      reader.setDaemon(true);
      reader.start();
    }
    return "http://localhost:" + port;
  }

  /**
   * A connection of the test driver to the stub, with the model at the given path of the stub, or
   * test resource.
   */
  static Connection connect(final String model, final String settings) throws Exception {
    final String base = url();
    // A model starting with "/" is a path on the stub; anything else is a resource beside Stub.
    final String uri = model.startsWith("/") ? base + model : Stub.class.getResource(model).toURI().toString();
    return connectTo(port, uri, settings);
  }

  static Connection connectTo(final int serverPort, final String model, final String settings) throws Exception {
    Class.forName(JiraTestDriver.class.getName());
    // EncryptionMethod=noEncryption is needed because the stub answers plain HTTP, while the
    // driver's default is SSL.
    return DriverManager.getConnection("jdbc:fluidquery:jiratest://localhost:" + serverPort
        + ";EncryptionMethod=noEncryption;User=u;Password=p;Model=" + model + settings);
  }

  /** The requests the stub got while the action ran. */
  static List<String> requestsOf(final Action action) throws Exception {
    url();
    // Waiting first lets lines from earlier actions arrive, so they are not counted here.
    final int before = settled();
    action.run();
    return requests.subList(before, settled());
  }

  /** The number of request lines once no more have come for a while. */
  private static int settled() throws InterruptedException {
    // The count is taken 200 ms apart until it stays the same, so each call waits at least 200 ms.
    int size;
    do {
      size = requests.size();
      Thread.sleep(200);
    } while (requests.size() != size);
    return size;
  }

  interface Action {
    void run() throws Exception;
  }
}
