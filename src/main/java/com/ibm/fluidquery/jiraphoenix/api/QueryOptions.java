package com.ibm.fluidquery.jiraphoenix.api;

/**
 * Options of a query plan; the plain SQL this engine runs sets none.
 */
public class QueryOptions {
}
