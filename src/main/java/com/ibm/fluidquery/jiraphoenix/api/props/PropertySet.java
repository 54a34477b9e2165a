/*
 * Registers property definitions and applies them to a connection's given values. apply checks
 * each known value, stores it under its canonical key in a PropertyMap and fills in defaults for
 * the rest. Lookups go through names, which maps each lower-cased key and alias to its key, and
 * through definitions, which keeps registration order. Message texts are loaded lazily and cached.
 */
package com.ibm.fluidquery.jiraphoenix.api.props;

import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.LocalMessages;
import com.ibm.fluidquery.jiraphoenix.api.auth.AuthenticationMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registry of connection property definitions. A key is registered as "key|ALIAS"; keys and
 * aliases are case-insensitive and name the same property, and registering a key again replaces
 * its definition. The texts (descriptions, error messages) come from the messages class named by
 * the variant, or else by the base name, with "Messages" added.
 */
public class PropertySet {
  /** Error code of a value a property does not accept. */
  public static final int INVALID_VALUE = 6001;

  /**
   * One registered property: its default and the range, choices or validator its values meet.
   */
  public static class Definition {
    private final String key;
    private final String alias;
    private final Class<?> type;
    private final String defaultValue;
    /**
     * Bounds on the number, or for text on its length; a null bound means no limit on that side.
     */
    private final Number min;
    private final Number max;
    private final String[] choices;
    private final PropertyValidator validator;

    Definition(final String keys, final Class<?> type, final Object defaultValue, final Number min, final Number max,
        final String[] choices, final PropertyValidator validator) {
      // Splits at the first bar: "a|b" gives key a and alias b, while "a" alone gives no alias.
      final int bar = keys.indexOf('|');
      this.key = bar < 0 ? keys : keys.substring(0, bar);
      this.alias = bar < 0 ? null : keys.substring(bar + 1);
      this.type = type;
      this.defaultValue = defaultValue == null ? null : defaultValue.toString();
      this.min = min;
      this.max = max;
      this.choices = choices;
      this.validator = validator;
    }

    public String getKey() {
      return key;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public String[] getChoices() {
      return choices;
    }

    /** The value as this property keeps it (a choice in its registered spelling). */
    String check(final String value) {
      // Choices are matched ignoring case and win outright: the registered spelling is returned
      // and the validator, type and range are skipped. With choices Yes and No, "yes" returns
      // "Yes" and "maybe" is refused.
      if (choices != null) {
        for (final String choice : choices) {
          if (choice.equalsIgnoreCase(value)) {
            return choice;
          }
        }
        throw invalid(value);
      }
      // The validator runs before the type checks, so it sees the raw text.
      if (validator != null && !validator.isValid(value)) {
        throw invalid(value);
      }
      // Only true or false, in any case, pass; they are returned as given, without range checks.
      if (type == Boolean.class && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
        throw invalid(value);
      }
      double number;
      try {
        if (type == String.class) {
          // For text the range applies to the length: with min 2 and max 4, "abcde" has length 5
          // and is refused.
          number = value.length();
        } else if (type == Boolean.class) {
          return value;
        } else {
          // An Integer property given "1.5" fails parseInt and is refused.
          number = type == Integer.class ? Integer.parseInt(value) : Double.parseDouble(value);
        }
      } catch (final NumberFormatException e) {
        throw invalid(value);
      }
      // Bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass and 0 is refused.
      if ((min != null && number < min.doubleValue()) || (max != null && number > max.doubleValue())) {
        throw invalid(value);
      }
      return value;
    }

    private RuntimeException invalid(final String value) {
      // Builds the error but does not throw it; check throws it.
      return ErrorFactory.create(INVALID_VALUE, key, value);
    }
  }

  private final String baseName;
  private final String variant;
  /**
   * Definitions by lower-cased key, in registration order.
   */
  private final Map<String, Definition> definitions = new LinkedHashMap<String, Definition>();
  /**
   * Every lower-cased key and alias, mapped to its lower-cased key.
   */
  private final Map<String, String> names = new HashMap<String, String>();
  private LocalMessages messages;

  public PropertySet(final String baseName) {
    this(baseName, null);
  }

  public PropertySet(final String baseName, final String variant) {
    this.baseName = baseName;
    this.variant = variant;
  }

  public PropertySet getRegistry() {
    return this;
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final String defaultValue, final PropertyValidator validator) {
    add(new Definition(keys, String.class, defaultValue, null, null, null, validator));
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final boolean defaultValue, final PropertyValidator validator) {
    add(new Definition(keys, Boolean.class, defaultValue, null, null, null, validator));
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final int defaultValue, final PropertyValidator validator) {
    add(new Definition(keys, Integer.class, defaultValue, null, null, null, validator));
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final double defaultValue, final PropertyValidator validator) {
    add(new Definition(keys, Double.class, defaultValue, null, null, null, validator));
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final int defaultValue, final int min, final int max, final PropertyValidator validator) {
    add(new Definition(keys, Integer.class, defaultValue, min, max, null, validator));
  }

  /** A text property whose length lies between min and max. */
  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final String defaultValue, final int min, final int max, final PropertyValidator validator) {
    add(new Definition(keys, String.class, defaultValue, min, max, null, validator));
  }

  public void addProperty(final String keys, final boolean f1, final boolean f2, final boolean f3,
      final String defaultValue, final String[] choices, final PropertyValidator validator) {
    add(new Definition(keys, String.class, defaultValue, null, null, choices, validator));
  }

  private void add(final Definition d) {
    final String key = d.key.toLowerCase();
    // Drops every name that points at this key, an old alias included, so registering "a|x" and
    // then "a|y" leaves x unknown.
    names.values().removeIf(key::equals);
    // Removing first makes put append, so a replaced definition moves to the end of getProperties'
    // order; a plain put would keep its old place.
    definitions.remove(key);
    definitions.put(key, d);
    names.put(key, key);
    if (d.alias != null) {
      names.put(d.alias.toLowerCase(), key);
    }
  }

  /** The definition a key or an alias names, or null. */
  public Definition find(final String name) {
    final String key = names.get(name.toLowerCase());
    return key == null ? null : definitions.get(key);
  }

  public Collection<Definition> getProperties() {
    return definitions.values();
  }

  /**
   * Moves the values of given that this set defines into map, checked and under their keys, and
   * puts the defaults of the others.
   */
  public void apply(final Map<String, String> given, final PropertyMap map) {
    for (final Iterator<Map.Entry<String, String>> it = given.entrySet().iterator(); it.hasNext();) {
      final Map.Entry<String, String> e = it.next();
      final Definition d = find(e.getKey());
      if (d != null) {
        // A value given under an alias is stored under the key, and check may change its spelling
        // to a choice's or throw.
        map.put(d.key, d.check(e.getValue()), true);
        // This leaves in given only the keys this set does not define.
        it.remove();
      }
    }
    for (final Definition d : definitions.values()) {
      // A value already in map, whether given now or put earlier, is never replaced by a default;
      // a definition without a default puts nothing.
      if (map.get(d.key) == null && d.defaultValue != null) {
        map.put(d.key, d.defaultValue, false);
      }
    }
  }

  public AuthenticationMethod[] getAuthenticationMethods() {
    return new AuthenticationMethod[0];
  }

  /** The properties by group, in the order they are shown. */
  public Map<String, String[]> getPropertyGroups() {
    return new LinkedHashMap<String, String[]>();
  }

  /** The messages class of the variant, or else of the base name; plain texts without either. */
  public LocalMessages getMessages() {
    if (messages == null) {
      messages = new LocalMessages();
      // The variant is tried before the base name, and a null name is skipped; with no variant and
      // base name com.x.P, only com.x.PMessages is tried.
      for (final String name : new String[] { variant, baseName }) {
        try {
          if (name != null) {
            // If the class is missing or cannot be instantiated, the catch moves on to the next
            // name, and the plain LocalMessages stays when no name works.
            messages = (LocalMessages) Class.forName(name + "Messages").getDeclaredConstructor().newInstance();
            break;
          }
        } catch (final ReflectiveOperationException e) {
          // try the next name
        }
      }
    }
    return messages;
  }

  /**
   * Accepts an empty value or the hexadecimal text of a hash.
   */
  public static class UserHashValidator implements PropertyValidator {
    @Override
    public boolean isValid(final String value) {
      // The empty text and any run of hex digits pass: "ab12" passes, "xyz" does not.
      return value.matches("[0-9a-fA-F]*");
    }
  }
}
