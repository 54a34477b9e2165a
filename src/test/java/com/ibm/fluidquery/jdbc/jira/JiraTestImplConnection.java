package com.ibm.fluidquery.jdbc.jira;

/**
 * The connection of JiraTestDriver: the Jira connection itself.
 */
public class JiraTestImplConnection extends JiraImplConnection {
}
