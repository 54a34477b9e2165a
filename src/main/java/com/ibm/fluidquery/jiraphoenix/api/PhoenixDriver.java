/*
 * Implements the JDBC Driver interface, one adapter per subclass. register stores the name,
 * adapter and property sets on the driver and in a map keyed by class, and later calls read them
 * back through registration. connect merges the URL and info into case-insensitive values and
 * applies both property sets. It then checks the chosen authentication method's properties, builds
 * the data source, schema and name mapper, and opens a connection class found by name.
 * getPropertyInfo and runMain list the same property sets.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.auth.AuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.metadata.AdapterBinding;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertySet;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A JDBC driver over a DataAdapter. URL: jdbc:fluidquery:<name>://host[:port][/serverpath][;Key=Value]...
 */
public abstract class PhoenixDriver implements Driver {
  /** Error code of a property the authentication method needs and the connection lacks. */
  public static final int MISSING_PROPERTY = 6002;

  /**
   * Keyed by concrete driver class, so each subclass has one registration; registering the class
   * again replaces it.
   */
  private static final Map<Class<?>, PhoenixDriver> registered = new ConcurrentHashMap<Class<?>, PhoenixDriver>();

  private String name;
  private DataAdapter adapter;
  private PropertySet properties;
  private PropertySet settings;

  /**
   * Registers the driver with DriverManager under its name, with its adapter, its driver
   * properties and its connection settings. The last two arguments are part of the call's form;
   * this driver is registered with null for both.
   */
  protected static void register(final String name, final PhoenixDriver driver, final DataAdapter adapter,
      final PropertySet properties, final PropertySet settings, final Object reserved1, final Object reserved2) {
    driver.name = name;
    driver.adapter = adapter;
    driver.properties = properties;
    driver.settings = settings;
    registered.put(driver.getClass(), driver);
    // ErrorFactory.messages is static and shared, so the texts of the last registration are the
    // ones used.
    ErrorFactory.messages = properties.getMessages();
    try {
      DriverManager.registerDriver(driver);
    } catch (final SQLException e) {
      // A registration failure is rethrown unchecked because register declares no exception.
      throw new IllegalStateException(e);
    }
  }

  /** The registered driver of this class, which holds the registration. */
  private PhoenixDriver registration() {
    // Any instance of the class reaches the registered state through this lookup, not only the
    // instance passed to register.
    return registered.get(getClass());
  }

  private String prefix() {
    return "jdbc:fluidquery:" + registration().name.toLowerCase() + "://";
  }

  @Override
  public boolean acceptsURL(final String url) {
    // Both the URL and the registered name are lowercased, so the prefix matches in any case.
    return url != null && url.toLowerCase().startsWith(prefix());
  }

  @Override
  public Connection connect(final String url, final Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // A URL for another driver yields null, as JDBC requires, so DriverManager can try the next
      // driver.
      return null;
    }
    final PhoenixDriver r = registration();
    try {
      final Map<String, String> given = parse(url, info);
      final PropertyMap props = new PropertyMap();
      final PropertyMap options = new PropertyMap();
      r.properties.apply(given, props);
      r.settings.apply(given, options);
      // Every given value is also copied into props after the driver properties are applied, so
      // keys that set does not define still reach the connection.
      for (final Map.Entry<String, String> e : given.entrySet()) {
        props.put(e.getKey(), e.getValue(), true);
      }
      AuthenticationMethod auth = null;
      // The method whose type matches authenticationmethod, ignoring case, is chosen, and each of
      // its listed properties must be non-empty or connect fails with MISSING_PROPERTY naming the
      // key and method. With no match, auth stays null.
      for (final AuthenticationMethod m : r.properties.getAuthenticationMethods()) {
        if (m.getType().equalsIgnoreCase(props.get("authenticationmethod"))) {
          auth = m;
          for (final String key : m.getProperties()) {
            if (Utils.isEmpty(props.get(key))) {
              throw ErrorFactory.create(MISSING_PROPERTY, key, m.getType());
            }
          }
        }
      }
      final LocalMetadata local = new LocalMetadata(props);
      final DataSource ds = r.adapter.createConnection(new ConnectionSource(props, auth), props, options, local);
      final BaseAdapter schema = r.adapter.createSchema(local, props);
      final NameMapper mapper = r.adapter.createNameMapper();
      // The order matters: the mapper is configured and the schema opened on the data source
      // before the binding that needs both is given to it.
      mapper.configure(ds);
      schema.open(ds);
      ds.configure(new AdapterBinding(schema, mapper.bind(schema), r.adapter.createHandlerFactory()));
      // The class name is the driver's package, then the registered name, then ImplConnection; the
      // class must have a no-argument constructor.
      final ImplConnection c = (ImplConnection) Class.forName(getClass().getPackageName() + '.' + r.name + "ImplConnection")
          .getDeclaredConstructor().newInstance();
      c.open(ds, schema);
      return c;
    } catch (final QueryException e) {
      // Adapter errors become an SQLException with SQLState HY000 and the adapter's code as the
      // vendor code.
      throw new SQLException(e.getMessage(), "HY000", e.getCode(), e);
    } catch (final ReflectiveOperationException e) {
      throw new SQLException(e);
    }
  }

  /** The URL's values, then those of info, by case-insensitive key. */
  private Map<String, String> parse(final String url, final Properties info) {
    // Keys ignore case, so PortNumber from info overrides portNumber from the URL.
    final Map<String, String> given = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    // For example, host:8080/db;User=a gives serverpath db, portNumber 8080, serverName host and
    // User a.
    final String[] parts = url.substring(prefix().length()).split(";");
    String server = parts[0];
    final int slash = server.indexOf('/');
    if (slash >= 0) {
      given.put("serverpath", server.substring(slash + 1));
      server = server.substring(0, slash);
    }
    final int colon = server.indexOf(':');
    if (colon >= 0) {
      given.put("portNumber", server.substring(colon + 1));
      server = server.substring(0, colon);
    }
    if (!server.isEmpty()) {
      given.put("serverName", server);
    }
    for (int i = 1; i < parts.length; i++) {
      final int eq = parts[i].indexOf('=');
      // Parts with no '=', or with '=' first, are ignored; keys and values are trimmed.
      if (eq > 0) {
        given.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
      }
    }
    if (info != null) {
      // info is applied last, so its values override those in the URL.
      for (final String key : info.stringPropertyNames()) {
        given.put(key, info.getProperty(key));
      }
    }
    return given;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
    final PhoenixDriver r = registration();
    final List<DriverPropertyInfo> list = new ArrayList<DriverPropertyInfo>();
    for (final PropertySet set : new PropertySet[] { r.properties, r.settings }) {
      for (final PropertySet.Definition d : set.getProperties()) {
        final DriverPropertyInfo p = new DriverPropertyInfo(d.getKey(),
            info != null && info.getProperty(d.getKey()) != null ? info.getProperty(d.getKey()) : d.getDefaultValue());
        p.choices = d.getChoices();
        p.description = set.getMessages().getDescription(d.getKey());
        list.add(p);
      }
    }
    return list.toArray(new DriverPropertyInfo[0]);
  }

  @Override
  public int getMajorVersion() {
    // The adapter version string is parsed as an integer.
    return Integer.parseInt(registration().adapter.getAdapterVersion());
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() {
    return Logger.getLogger("com.ibm.fluidquery");
  }

  /**
   * Prints the driver's name, adapter version and build id, then each property group with the
   * defaults of its properties.
   */
  protected static void runMain(final PhoenixDriver driver) {
    final PhoenixDriver r = driver.registration();
    // A schema is built from empty properties only to read its build id.
    final BaseAdapter schema = r.adapter.createSchema(new LocalMetadata(new PropertyMap()), new PropertyMap());
    System.out.println(r.name + " JDBC driver");
    System.out.println("Adapter version: " + r.adapter.getAdapterVersion());
    System.out.println("Build id: " + schema.getBuildId());
    for (final Map.Entry<String, String[]> group : r.settings.getPropertyGroups().entrySet()) {
      System.out.println();
      System.out.println(group.getKey() + ":");
      for (final String key : group.getValue()) {
        // Driver properties are searched first, then settings; a key found in neither is printed
        // with an empty default.
        PropertySet.Definition d = r.properties.find(key);
        if (d == null) {
          d = r.settings.find(key);
        }
        final String def = d == null || d.getDefaultValue() == null ? "" : d.getDefaultValue();
        System.out.println("  " + key + " = " + def);
      }
    }
  }
}
