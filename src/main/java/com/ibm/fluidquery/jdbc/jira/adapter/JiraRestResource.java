/*
 * Names the bundled Jira REST description on the classpath and returns a fresh 16-byte checksum
 * array for it on each call.
 */
package com.ibm.fluidquery.jdbc.jira.adapter;

import com.ibm.fluidquery.jdbc.pxrest.adapter.ChecksummedResource;

public class JiraRestResource extends ChecksummedResource {

  @Override
  public String getResourcePath() {
    return "com/ibm/fluidquery/jdbc/jira/jira.rest";
  }

  @Override
  public byte[] getChecksum() {
    final byte[] checksum = {-11, 8, 79, -106, 28, 108, -106, -81, 73, -13, 84, -50, 114, -60, 103, -119};
    return checksum;
  }
}
