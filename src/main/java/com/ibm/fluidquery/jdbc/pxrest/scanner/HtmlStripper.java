/*
 * Turns an HTML response into the UTF-8 bytes of its visible text, so that a JSON body wrapped in
 * a page can be parsed.
 */
package com.ibm.fluidquery.jdbc.pxrest.scanner;

import com.ibm.fluidquery.jiraphoenix.api.core.HttpResult;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;

/**
 * Takes the data out of an HTML page: its text without tags and with entities decoded, as a
 * service that wraps its JSON answer in a page (a pre element, say) sends it.
 */
public class HtmlStripper {

  public byte[] strip(final HttpResult result) {
    String text = result.getStream().toString();
    // Removes script, style and head elements with their content first, and then every remaining
    // tag; the (?is) flags let a block span lines and match in any letter case.
    text = text.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "").replaceAll("(?s)<[^>]*>", "");
    // &amp; is replaced last, so "&amp;lt;" ends up as "&lt;" and not as "<".
    text = text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'")
        .replace("&amp;", "&");
    return text.trim().getBytes(Utils.UTF8);
  }
}
