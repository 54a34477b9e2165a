/*
 * Bit flags of metadata elements and their tests.
 */
package com.ibm.fluidquery.jiraphoenix.api.metadata;

/**
 * Flags of metadata elements.
 */
public final class MetadataUtil {
  /** The element has no name of its own, as the element type of a list. */
  public static final int ANONYMOUS = 1;

  private MetadataUtil() {
  }

  public static boolean isAnonymous(final int flags) {
    // Flags 3 have bit 1 set, so they count as anonymous.
    return (flags & ANONYMOUS) != 0;
  }
}
