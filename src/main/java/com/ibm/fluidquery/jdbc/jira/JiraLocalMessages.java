/*
 * Jira message class that adds nothing to the inherited local messages.
 */
package com.ibm.fluidquery.jdbc.jira;

import com.ibm.fluidquery.jiraphoenix.api.LocalMessages;

public class JiraLocalMessages extends LocalMessages {
}
