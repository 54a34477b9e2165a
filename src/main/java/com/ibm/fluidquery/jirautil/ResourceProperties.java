/*
 * Loads a java.util.Properties from a classpath resource, resolved relative to the owner class's
 * package unless the name starts with a slash.
 */
package com.ibm.fluidquery.jirautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file that lies beside a class.
 */
public class ResourceProperties {
  private final Class<?> owner;
  private final String name;

  public ResourceProperties(final Class<?> owner, final String name) {
    this.owner = owner;
    this.name = name;
  }

  public Properties load() throws ResourceException {
    try (InputStream in = owner.getResourceAsStream(name)) {
      // A missing resource gives a null stream and is reported without a cause; read failures are
      // wrapped with the IOException as cause.
      if (in == null) {
        throw new ResourceException(name + " not found beside " + owner.getName(), null);
      }
      final Properties props = new Properties();
      props.load(in);
      return props;
    } catch (final IOException e) {
      throw new ResourceException(name, e);
    }
  }
}
