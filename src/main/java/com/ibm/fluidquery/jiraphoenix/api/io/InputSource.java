package com.ibm.fluidquery.jiraphoenix.api.io;

/**
 * Rows handed to a data source to convert; a REST data source converts none.
 */
public interface InputSource {
}
