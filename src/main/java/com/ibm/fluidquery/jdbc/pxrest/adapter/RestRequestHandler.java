/*
 * Answers each page request of a REST query and stores the page's content on the NativeResponse.
 * It first decides from the paging mode and next token whether a later page exists. It then either
 * serialises the query into one JSON row or builds, sends and post-processes an HTTP request. open
 * and close do nothing, and every path through handle returns null, so the outcome is passed only
 * through response.setContent. A null content means no data, and the row reader's openFile then
 * reports no rows.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jdbc.pxrest.scanner.HtmlStripper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.HandlerResult;
import com.ibm.fluidquery.jiraphoenix.api.NativeResponse;
import com.ibm.fluidquery.jiraphoenix.api.RequestHandler;
import com.ibm.fluidquery.jiraphoenix.api.core.ContentStream;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpResult;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingMode;
import com.ibm.fluidquery.jiraphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;

import java.util.ArrayList;

public class RestRequestHandler
  extends RequestHandler
{
  public RestRequestHandler( DataSource dataSource )
  {
    super(dataSource);
  }

  @ Override
  public void open( DataSource dataSource )
  {
    // do nothing
  }

  @ Override
  public void close( DataSource dataSource )
  {
    // do nothing
  }

  @ Override
  public HandlerResult handle( DataSource dataSource, NativeResponse response )
  {
    // The cast requires the response to have been created with a RestContext; that context
    // supplies the paging state and the request builder.
    RestContext context = (RestContext) response.getContext();

    // Page 0 is always fetched; the checks apply only to later pages. For example, with
    // PagingMode.NONE, page index 1 gets null content at once.
    if( response.getPageIndex() > 0 )
    {
      // Without paging there are no further pages,
      // return a NULL response.
      if( context.getOperation().getSettings().getPagingMode() == PagingMode.NONE )
      {
        response.setContent(null);

        return null;
      }

      // With token paging and no next token there are no further pages,
      // return a NULL response.
      if( context.getOperation().getSettings().getPagingMode() == PagingMode.TOKEN &&
          context.getNextToken() == null )
      {
        response.setContent(null);

        return null;
      }
    }

    // A null builder selects the serialisation branch instead of an HTTP call.
    RestRequestBuilder request = context.createRequest(response);

    RestOperation operation = context.getOperation();

    if( request == null )
    {
      // Serialise the query through the adapter and return it as
      // the content of a single row.
      RestAdapter adapter = ( RestAdapter ) operation.getAdapter();

      // Requires dataSource to be a RestDataSource, because its scanner drives the adapter's
      // serialisation.
      byte[] meta = adapter.serialize(dataSource, ((RestDataSource)dataSource).createScanner());

      // Builds [{"ID":1,"CONTENT":"<serialised text>"}], a one-element array the row reader can
      // read like any array-wrapped result.
      ArrayNode array = Utils.MAPPER.createArrayNode();

      ObjectNode objNode = Utils.MAPPER.createObjectNode();
      array.add(objNode);

      objNode.put("ID", 1);

      objNode.put("CONTENT", new String(meta, Utils.UTF8));

      try
      {
        response.setContent(new ContentStream(Utils.MAPPER.writer().writeValueAsBytes(array)));
      }
      catch( JsonProcessingException e )
      {
        // If JSON writing fails, the page is reported as empty instead of raising an error.
        response.setContent(null);
      }
    }
    else
    {
      HttpRequestBase httpReq = request.build();

      // Default Headers always
      httpReq.setHeader(Utils.HTTP_HEADER_DS);
      // Order matters: fixed headers come first, then request.configure, then the operation's
      // headers. setHeader replaces a header of the same name, so the later ones win.
      httpReq.setHeader(Utils.HTTP_HEADER_USER_AGENT);

      // The JSON content header is added only to requests that carry a body.
      if( httpReq instanceof HttpEntityEnclosingRequestBase )
        httpReq.setHeader(Utils.HTTP_HEADER_JSON);
      
      request.configure( httpReq );
      
      // Additional Headers set on the operation
      NameValuePair[] headers = operation.getHeaders();

      if( headers != null )
      {
        for( NameValuePair headerIt : headers )
        {
          httpReq.setHeader(headerIt.getName(), headerIt.getValue());
        }
      }

      // The request is sent as a SELECT that expects streamed JSON; the label names the call.
      HttpResult result = dataSource.send(
        httpReq, OperationType.SELECT, null, ResponseFormat.STREAM_JSON, "RestRequest");

      // HTML responses are stripped down to their content.
      ContentStream nativeResp = result.getStream();

      // An HTML reply replaces the stream with the text that HtmlStripper extracts from the
      // result.
      if( result.getFormat() == ResponseFormat.HTML )
        nativeResp = new ContentStream(new HtmlStripper().strip(result));

      // An empty result becomes null content, so the reader sees no rows instead of parsing an
      // empty stream.
      if( result.isEmpty() )
        response.setContent(null);
      else
        response.setContent(nativeResp);
    }

    return null;
  }
}
