/*
 * Table whose createOperation yields RestOperation instances, which RestAdapter relies on when it
 * casts this table's operations.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.Operation;
import com.ibm.fluidquery.jiraphoenix.api.Table;

public class RestTable extends Table {
  public RestTable(BaseAdapter adapter) {
    super(adapter);
  }

  @Override
  public Operation createOperation() {
    return new RestOperation(this);
  }
}
