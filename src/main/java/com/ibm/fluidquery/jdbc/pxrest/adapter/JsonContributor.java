/*
 * Defines how a type writes its own fields into a JSON object node, with a scanner passed in.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.scanner.Scanner;

interface JsonContributor {
  void writeTo(ObjectNode node, Scanner scan);
}
