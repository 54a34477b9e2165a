/*
 * Exercises the two PropertySet registries, JiraDriverProperties and JiraConnectionSettings, first
 * directly and then through DriverManager. apply feeds name/value pairs into a set and returns the
 * resulting PropertyMap. assertRefused expects a QueryException with the INVALID_VALUE code that
 * quotes the rejected value. The connect tests show that the same checks run when a URL is
 * connected, with the property named in the error, and getPropertyInfo shows what the registry
 * publishes.
 */
package com.ibm.fluidquery.jdbc.jira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fluidquery.jdbc.jira.adapter.JiraConnectionSettings;
import com.ibm.fluidquery.jdbc.jira.adapter.JiraDriverProperties;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertySet;
import com.ibm.fluidquery.jiraphoenix.api.props.SizeValidator;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The property registries: their rules, and how a connection applies them.
 */
public class PropertiesTest {

  private static PropertyMap apply(final PropertySet set, final String... pairs) {
    // The given map ignores case in its keys, so "WSFS" and "wsfs" land on one entry, and a later
    // duplicate pair replaces an earlier one.
    final Map<String, String> given = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    // Pairs are read two at a time; an odd count leaves the last key without a value and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) {
      given.put(pairs[i], pairs[i + 1]);
    }
    final PropertyMap map = new PropertyMap();
    set.apply(given, map);
    return map;
  }

  private static void assertRefused(final PropertySet set, final String key, final String value) {
    try {
      apply(set, key, value);
      fail(key + "=" + value + " accepted");
    } catch (final QueryException e) {
      assertEquals(PropertySet.INVALID_VALUE, e.getCode());
      // The message must contain the value itself, e.g. 1001 for wsfetchsize.
      assertTrue(e.getMessage(), e.getMessage().contains(value));
    }
  }

  @Test
  public void registryRules() {
    final PropertySet driver = JiraDriverProperties.instance;
    final PropertySet settings = JiraConnectionSettings.instance;
    // an alias and its key, in any case, name one property
    assertEquals("500", apply(driver, "WSFS", "500").get("wsfetchsize"));
    assertEquals("500", apply(driver, "WsFetchSize", "500").get("WSFETCHSIZE"));
    // ranges
    assertRefused(driver, "wsfetchsize", "0");
    assertRefused(driver, "wsfetchsize", "1001");
    assertRefused(driver, "wsfetchsize", "1.5x");
    assertRefused(driver, "PORT", "x");
    assertRefused(settings, "keywordconflictsuffix", "______");
    // choices keep their registered spelling
    assertEquals("noEncryption", apply(driver, "em", "NOENCRYPTION").get("encryptionmethod"));
    assertRefused(driver, "EncryptionMethod", "Foo");
    assertRefused(driver, "refreshschema", "maybe");
    // size validator: an integer or a positive multiple
    final SizeValidator size = new SizeValidator();
    // A whole number or a positive decimal followed by x passes, even ".5x" with no leading digit.
    // "0x", a zero multiple, and a bare "x" fail.
    assertTrue(size.isValid("40") && size.isValid("1.5x") && size.isValid(".5x"));
    assertFalse(size.isValid("abc") || size.isValid("0x") || size.isValid("x"));
    assertRefused(settings, "DefaultVarcharSize", "abc");
    // defaults apply when a key is absent, and are not counted as given
    final PropertyMap defaults = apply(settings);
    // An absent key takes its default into the map, yet isSet stays false, so a caller can tell a
    // default from a value that was given.
    assertEquals("1.5x", defaults.get("defaultvarcharsize"));
    assertFalse(defaults.isSet("prettyprint"));
    // serverName has no default, so get gives null rather than an empty string.
    assertNull(apply(driver).get("serverName"));
    // registering a key again replaces it: wsretrycount was registered twice
    final PropertySet set = new PropertySet("none");
    // "k|K1" registers key k with alias K1. The second registration of k, with alias K2, replaces
    // the first as a whole: its choice rule applies, so B is stored as b, K1 no longer resolves,
    // and one property remains.
    set.addProperty("k|K1", false, false, false, 1, 1, 2, null);
    set.addProperty("k|K2", false, false, false, "a", new String[] { "a", "b" }, null);
    assertEquals("b", apply(set, "k2", "B").get("k"));
    assertNull(set.find("K1"));
    assertEquals(1, set.getProperties().size());
  }

  @Test
  public void connectRefusesBadValuesAndMissingCredentials() throws Exception {
    Class.forName(JiraDriver.class.getName());
    // WSFS=0 fails the range check, and the error names wsfetchsize, the key, not the alias that
    // was given.
    assertConnectError("jdbc:fluidquery:jira://localhost:1;WSFS=0;User=u;Password=p", "wsfetchsize");
    // Without Password the connect fails, naming password.
    assertConnectError("jdbc:fluidquery:jira://localhost:1;User=u", "password");
  }

  private static void assertConnectError(final String url, final String property) {
    try {
      DriverManager.getConnection(url);
      fail("connected");
    } catch (final SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(property));
    }
  }

  @Test
  public void propertyInfoListsDefaultsChoicesAndDescriptions() throws Exception {
    Class.forName(JiraDriver.class.getName());
    final Driver driver = DriverManager.getDriver("jdbc:fluidquery:jira://localhost");
    DriverPropertyInfo found = null;
    // With null Properties the driver still lists every registered property; the loop keeps the
    // entry named encryptionmethod.
    for (final DriverPropertyInfo p : driver.getPropertyInfo("jdbc:fluidquery:jira://localhost", null)) {
      if (p.name.equals("encryptionmethod")) {
        found = p;
      }
    }
    // value carries the default, SSL, and choices lists both spellings in this order.
    assertEquals("SSL", found.value);
    assertArrayEquals(new String[] { "SSL", "noEncryption" }, found.choices);
    assertTrue(found.description, found.description.contains("https"));
  }
}
