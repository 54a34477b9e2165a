/*
 * Stand-in for the services the Jira JDBC driver talks to, so that the driver can be tried on this
 * machine: the Jira REST v2 endpoints its model names (projects, issue search paged by startAt and
 * maxResults, the token-paged search/jql, priorities), an OData v4 service (Products, with its
 * $metadata, paged by $skip and $top) and an OpenAPI 3 document with the path it describes. It is
 * not Jira: each answer is computed from the request and the data files in stubs/data, read from
 * the working folder. Each request is printed as "GET <uri>".
 *
 * Start: java stubs/RestStub.java <port> [user password]   (with a user, HTTP Basic is checked)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestStub {
  /** The largest page the search endpoints answer, whatever is asked. */
  static final int MAX_RESULTS = 5;
  static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\d.eE+]+|true|false|null)");

  static String credentials;

  public static void main(final String[] args) throws IOException {
    if (args.length > 2) {
      credentials = "Basic " + Base64.getEncoder().encodeToString((args[1] + ':' + args[2]).getBytes(StandardCharsets.UTF_8));
    }
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", RestStub::handle);
    server.start();
    System.out.println("RestStub listening on port " + args[0]);
  }

  static void handle(final HttpExchange ex) throws IOException {
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
    final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    if (credentials != null && !credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
      send(ex, 401, "application/json", "{\"errorMessages\":[\"Unauthorized\"]}");
      return;
    }
    switch (ex.getRequestURI().getPath()) {
    case "/rest/api/2/project":
      send(ex, 200, "application/json", data("projects"));
      break;
    case "/rest/api/2/priority":
      send(ex, 200, "application/json", data("priorities"));
      break;
    case "/rest/api/2/search": {
      // Jira's issue search filters by its jql query parameter. This stub ignores jql and fields,
      // returns every issue of the data file in order, and pages only by startAt and maxResults.
      final List<String> issues = elements(data("issues"));
      final int start = Integer.parseInt(q.getOrDefault("startAt", "0"));
      final int max = Math.min(MAX_RESULTS, Integer.parseInt(q.getOrDefault("maxResults", "50")));
      send(ex, 200, "application/json", "{\"startAt\":" + start + ",\"maxResults\":" + max + ",\"total\":" + issues.size()
          + ",\"issues\":" + slice(issues, start, max) + "}");
      break;
    }
    case "/rest/api/2/search/jql": {
      final List<String> issues = elements(data("issues"));
      final String token = q.get("nextPageToken");
      final int start = token == null ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
      final int next = start + Math.min(MAX_RESULTS, Integer.parseInt(q.getOrDefault("maxResults", "50")));
      final String nextToken = next < issues.size()
          ? ",\"nextPageToken\":\"" + Base64.getEncoder().encodeToString(Integer.toString(next).getBytes(StandardCharsets.UTF_8)) + "\"" : "";
      send(ex, 200, "application/json", "{\"issues\":" + slice(issues, start, next - start) + nextToken + "}");
      break;
    }
    case "/odata/$metadata":
      send(ex, 200, "application/xml", metadata());
      break;
    case "/odata/Products": {
      final List<String> products = elements(data("products"));
      final int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
      final int top = Integer.parseInt(q.getOrDefault("$top", Integer.toString(products.size())));
      send(ex, 200, "application/json", "{\"@odata.context\":\"$metadata#Products\",\"value\":" + slice(products, skip, top) + "}");
      break;
    }
    case "/openapi.json":
      send(ex, 200, "application/json", openApi());
      break;
    case "/api/products":
      send(ex, 200, "application/json", data("products"));
      break;
    default:
      send(ex, 404, "application/json", "{\"errorMessages\":[\"Not found\"]}");
    }
  }

  static Map<String, String> query(final String raw) {
    final Map<String, String> q = new LinkedHashMap<>();
    if (raw != null) {
      for (final String pair : raw.split("&")) {
        final String[] kv = pair.split("=", 2);
        q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return q;
  }

  static String data(final String name) throws IOException {
    return Files.readString(Path.of("stubs", "data", name + ".json"));
  }

  /** The elements of a JSON array, as text. */
  static List<String> elements(final String array) {
    final List<String> list = new ArrayList<>();
    int depth = 0;
    int start = -1;
    boolean inString = false;
    for (int i = 0; i < array.length(); i++) {
      final char c = array.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' || c == '[') {
        if (++depth == 2) {
          start = i;
        }
      } else if (c == '}' || c == ']') {
        if (depth-- == 2) {
          list.add(array.substring(start, i + 1));
        }
      }
    }
    return list;
  }

  static String slice(final List<String> list, final int start, final int count) {
    return "[" + String.join(",", list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()))) + "]";
  }

  /** The members of the first product: name and value text, by which the types are given. */
  static Map<String, String> productMembers() throws IOException {
    final Map<String, String> members = new LinkedHashMap<>();
    final Matcher m = MEMBER.matcher(elements(data("products")).get(0));
    while (m.find()) {
      members.put(m.group(1), m.group(2));
    }
    return members;
  }

  /** The one of the names, given for a text, an integer, a boolean and another number, that fits the value. */
  static String typeOf(final String value, final String text, final String integer, final String bool, final String number) {
    return value.startsWith("\"") ? text : value.matches("-?\\d+") ? integer : value.matches("true|false") ? bool : number;
  }

  static String metadata() throws IOException {
    final StringBuilder props = new StringBuilder();
    for (final Map.Entry<String, String> e : productMembers().entrySet()) {
      final String type = typeOf(e.getValue(), "Edm.String\" MaxLength=\"40", "Edm.Int32", "Edm.Boolean", "Edm.Double");
      props.append("<Property Name=\"").append(e.getKey()).append("\" Type=\"").append(type).append("\"/>");
    }
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<edmx:Edmx xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\" Version=\"4.0\"><edmx:DataServices>"
        + "<Schema xmlns=\"http://docs.oasis-open.org/odata/ns/edm\" Namespace=\"Stub\">"
        + "<EntityType Name=\"Product\"><Key><PropertyRef Name=\"ID\"/></Key>" + props + "</EntityType>"
        + "<EntityContainer Name=\"Container\"><EntitySet Name=\"Products\" EntityType=\"Stub.Product\"/></EntityContainer>"
        + "<Annotations Target=\"Stub.Container\"><Annotation Term=\"Core.Description\" String=\"Stand-in\"/></Annotations>"
        + "</Schema></edmx:DataServices></edmx:Edmx>";
  }

  static String openApi() throws IOException {
    final List<String> props = new ArrayList<>();
    for (final Map.Entry<String, String> e : productMembers().entrySet()) {
      final String type = typeOf(e.getValue(), "\"type\":\"string\",\"maxLength\":40", "\"type\":\"integer\",\"format\":\"int32\"",
          "\"type\":\"boolean\"", "\"type\":\"number\",\"format\":\"double\"");
      props.add("\"" + e.getKey() + "\":{" + type + "}");
    }
    return "{\"openapi\":\"3.0.3\",\"info\":{\"title\":\"Stub\",\"version\":\"1\"},\"servers\":[{\"url\":\"/api\"}],"
        + "\"paths\":{\"/products\":{\"get\":{\"responses\":{\"200\":{\"description\":\"Products\",\"content\":{\"application/json\":"
        + "{\"schema\":{\"type\":\"array\",\"items\":{\"$ref\":\"#/components/schemas/Product\"}}}}}}}}},"
        + "\"components\":{\"schemas\":{\"Product\":{\"type\":\"object\",\"properties\":{" + String.join(",", props) + "}}}}}";
  }

  static void send(final HttpExchange ex, final int status, final String type, final String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
