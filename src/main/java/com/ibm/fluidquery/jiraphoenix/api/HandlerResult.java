package com.ibm.fluidquery.jiraphoenix.api;

/**
 * What a handler may hand back beside the response's content; the REST handler hands back none.
 */
public class HandlerResult {
}
