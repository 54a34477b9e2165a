/*
 * Connection layer that reports its driver name as Jira and resolves type ids to names through the
 * shared Phoenix type table.
 */
package com.ibm.fluidquery.jdbc.jira;

import com.ibm.fluidquery.jdbc.pxrest.adapter.PhoenixTypes;
import com.ibm.fluidquery.jiraphoenix.api.ImplConnection;

public class JiraImplConnection extends ImplConnection {

  @Override
  public String getDriverName() {
    return "Jira";
  }

  @Override
  public String getTypeName(int typeId) {
    return PhoenixTypes.instance.getType(typeId).getTypeName();
  }

}
