/*
 * Reads rows one object at a time from the JSON content of REST responses by scanning characters,
 * without building a document tree. The public constructor fetches the first response through a
 * PageLoader, normalises the result path, sets up the page-size and offset keys from the settings,
 * and creates a reader for each child query. Every descendant reader shares the top reader's
 * context and never pages. readNativeRow drives tryReadRow, which opens content with openFile
 * (seeking to the results through PathScanner), then uses skipToNextRow and readRow. When a page
 * is exhausted it asks for the next response or advances the context's page. The positioned and
 * noMoreRows flags carry the stream position between these calls.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.JsonRowReader;
import com.ibm.fluidquery.jiraphoenix.api.NativeResponse;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.core.ContentStream;
import com.ibm.fluidquery.jiraphoenix.api.core.Page;
import com.ibm.fluidquery.jiraphoenix.api.core.PageLoader;
import com.ibm.fluidquery.jiraphoenix.api.core.PagingMode;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.data.RowData;
import com.ibm.fluidquery.jiraphoenix.api.data.Value;
import com.ibm.fluidquery.jiraphoenix.api.metadata.TypeKind;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class RestRowReader extends JsonRowReader
{
  /**
   * True when the stream sits at the start of a row that readRow may consume; readRow clears it
   * and skipToNextRow sets it again.
   */
  private boolean positioned = true;
  /**
   * Set by closeReader so that tryReadRow returns false until readNativeRow starts a new page and
   * clears it.
   */
  private boolean noMoreRows = false;

  private final PageLoader pageLoader;
  private boolean queryCompleted;
  protected ColumnMetadata[] columns;
  private NativeResponse response;
  protected String[] keys;

  private RestSettings config;
  private String path;
  private PathScanner parser;
  private boolean topLevel;
  /**
   * Set in openFile from the first character at the result location; it changes how skipToNextRow
   * treats ',', '}', ']' and the end of the stream.
   */
  private boolean arrayWrapped;

  /**
   * Set only when the table has exactly one attribute and it is a collection of kind LIST. Each
   * row is then one typed value, read without surrounding braces.
   */
  private ColumnMetadata rowMeta;

  /**
   * Null means not set; only an explicit false stops fetchPage from loading.
   */
  private Boolean enabled = null;
  private int startOffset = 0;
  /**
   * A value of -1 means no skip; openFile applies a value of 0 or more only while an offset key is
   * pending.
   */
  private int skipCount = -1;
  
  /**
   * Creates a new RowReader object.
   *
   * 
   * @param modelQuery Query being executed
   * @param dataSource data source 
   * @param context Parameters used for the scan
   * 
   */
  public RestRowReader(Query modelQuery, RestDataSource dataSource, RestContext context)
  {
    super(modelQuery, dataSource, context);
    root = true;

    parser = new PathScanner();

    // Determine if we are have one element of list type and if so
    // create a metadata object for that to read into
    if( modelQuery.getSource().getTable().getAttributeCount() == 1 &&
        modelQuery.getSource().getTable().getAttribute(0).isCollection() )
    {
      ColumnMetadata type = modelQuery.getSource().getTable().getAttribute(0);

      if( type.getKind() == TypeKind.LIST )
        rowMeta = modelQuery.getSource().getTable().getAttribute(0);
    }

    int count = modelQuery.getSelectCount();

    columns = new ColumnMetadata[count];

    for( int i = 0; i < count; i++ )
      columns[i] = modelQuery.getSelectItem(i).getColumn();

    config = context.getOperation().getSettings();

    // The operation may set the config, otherwise the config
    // stored in the adapter is used.
    if( config == null )
      config = ((RestAdapter) dataSource.getAdapterBinding().getAdapter()).getRestConfig();

    String p = context.getPath();

    // "", "/" and null mean no path, and "." is kept as is. Any other value goes through
    // Utils.trim with '/' and then gets a single leading '/'.
    if( p == null || p.isEmpty() || "/".equals(p) )
      path = null;
    else if( ".".equals(p) )
      path = ".";
    else
      path = '/' + Utils.trim(p, '/');
      
    pagingAllowed = true;

    // The page-size key is quoted as a JSON field name and is set only when paging is on; the
    // offset key does not depend on the paging mode.
    if( config != null && config.getPageSizeField() != null &&
        config.getPagingMode() != PagingMode.NONE )
      pageSizeKey = '"' + config.getPageSizeField()+'"';
    if( config != null && config.getOffsetField() != null )
      offsetKey = '"' + config.getOffsetField()+'"';

    pageLoader = new PageLoader(dataSource, this, modelQuery, context);

    // The first response is fetched here in the constructor. A null response marks the query
    // completed with no data. A response with null content is completed but not marked noData.
    response = nextResponse();

    rowInPage = -1;

    keys = null;

    if( response == null )
    {
      queryCompleted = true;
      noData = true;
    }
    else
    {
      queryCompleted = response.getContent() == null;
      noData = false;
    }

    topLevel = ((RestOperation)getOperation()).isTopLevel();

    // Create the row reader for each child
    children = new RestRowReader[getQuery().getChildCount()];

    for( int i = 0; i < children.length; i++ )
      children[i] = new RestRowReader(getQuery().getChild(i), (RestDataSource)this.dataSource, this);
  }

  private RestRowReader(Query modelQuery, RestDataSource dataSource, 
                        RestRowReader parent)
  {
    // A child reuses the parent's context and has paging disabled. Grandchildren are also given
    // that same parent, so every descendant shares the top context.
    super(modelQuery, dataSource, parent.context);

    children = new RestRowReader[getQuery().getChildCount()];
    isChild = true;
    pagingAllowed = false;

    pageLoader = new PageLoader(dataSource, this, modelQuery, super.context);

    // Create the row reader for each child
    for( int i = 0; i < children.length; i++ )
      children[i] = new RestRowReader(getQuery().getChild(i), dataSource, parent);
  }

  @Override
  protected boolean supportsOffsetPaging()
  {
    if( pagingAllowed == false )
      return false;

    // The table is cast to RestOperation to reach its paging mode. NONE and TOKEN give false, and
    // any other mode allows offset paging.
    PagingMode pagingMode = (( RestOperation ) getQuery().getSource().getTable()).getSettings().getPagingMode();

    if( pagingMode == PagingMode.NONE || pagingMode == PagingMode.TOKEN )
      return false;
    else
      return true;
  }

  @Override
  protected Page fetchPage()
    throws QueryException
  {
    // When configured in the query indicates that we should not be querying
    if( enabled != null && enabled.booleanValue() == false )
      return null;

    // The loader fetches the page at the current cursor.
    return pageLoader.load(getCursor());
  }

  @Override
  protected boolean isStreamed()
  {
    return true;
  }

  @Override
  protected boolean isJsonFormat()
  {
    return true;
  }

  final RestSettings getConfig()
  {
    return config;
  }

  final String getPath()
  {
    return path;
  }
  
  final boolean isIdentity()
  {
    return context.isIdentity();
  }

  /** 
   * 
   * Method readNativeRow.
   * @throws QueryException 
   */
  @Override
  protected boolean readNativeRow()
    throws QueryException
  {
    if( trace.isEnabled() )
    {
      trace.reset();
      trace.add("queryCompleted", queryCompleted);
      trace.add("totalRows", totalRows);
      trace.add("rowsWanted", rowsWanted);
      trace.add("rowInPage", rowInPage);
      trace.add("line", line);
      trace.add("column", column);
      trace.log(Level.FINER, "readNativeRow");
    }

    // Once more rows than wanted have been counted, the query is marked completed and reading
    // stops.
    if( totalRows > rowsWanted )
    {
      queryCompleted = true;
      return false;
    }

    boolean read;

    while( true )
    {
      read = tryReadRow();

      if( read )
      {
        rowInPage++;

        return true;
      }

      // rowInPage starts at -1, so rowInPage+1 is the count of rows read. With pageSize 100,
      // reading 42 rows and having no next token completes the query, while a full page of 100
      // asks for another response.
      queryCompleted = rowInPage+1 < pageSize && context.getNextToken() == null;

      // While reading all the required number of records
      // we open a new page to continue reading
      if( !queryCompleted )
      {
        rowInPage = -1;
        noMoreRows = false;

        // Identity contexts skip the immediate next response and go straight to advancing the
        // context's page.
        if( !context.isIdentity() )
        {
          response = nextResponse();

          if( response != null )
            read = tryReadRow();

          if( read )
          {
            rowInPage++;
          
            return true;
          }
        }
      }

      if( reader != null )
        closeReader();

      if( !context.nextPage() )
        return false;
      
      // Now refetch the data again to determine if there is a row
      // to be returned
      pageLoader.setWindow(0,rowsWanted-totalRows);

      // Integer.MAX_VALUE divided by the block size is the largest limit whose product with the
      // block size stays within the int range.
      setLimit(Integer.MAX_VALUE/getBlockSize());
      
      response = nextResponse();

      noMoreRows = false;
    }
  }

  /** 
   * 
   * Method tryReadRow.
   * @throws QueryException 
   */
  protected boolean tryReadRow()
    throws QueryException
  {
    if( trace.isEnabled() )
    {
      trace.reset();
      trace.add("positionedOnStartOfRow", positioned);
      trace.add("noMoreRows", noMoreRows);
      trace.add("identity", context.isIdentity());
      trace.add("line", line);
      trace.add("column", column);
      trace.log(Level.FINER, "readNativeRowImpl");
    }

    // The order of checks matters: a closed page ends reading, an open reader must first skip past
    // the previous row, and only a missing reader causes the content to be opened.
    if( noMoreRows )
      return false;

    if( reader != null && !skipToNextRow() )
      return false;

    if( reader == null && !openFile() )
      return false;

    if( positioned )
    {
      readRow();
      return true;
    }

    return false;
  }

  /** 
   * 
   * Method openFile.
   * @return boolean
   * @throws QueryException
   */
  private final boolean openFile()
    throws QueryException
  {
    if( trace.isEnabled() )
    {
      trace.reset();
      trace.log(Level.FINER, "openFile");
    }

    // A missing response or null content yields no rows; RestRequestHandler uses null content for
    // empty or absent pages.
    if( response == null )
      return false;

    ContentStream content = response.getContent();

    if( content == null )
      return false;

    if( trace.isEnabled() )
    {
      trace.reset();
      trace.append(Utils.removeChars(content.toString(), "\t\n\r"));
      trace.log(Level.FINER, "openFile");
    }

    int[] pos;

    try
    {
      // seekToResults returns the line, column and character position where the results start,
      // plus the first character found there in pos[3].
      pos = parser.seekToResults(this, content);
    }
    catch( IOException e )
    {
      throw ErrorFactory.wrap(e);
    }
    
    // If in the model we are expecting a JSON type the the records
    // should already be wrapped in [], if in the model we are not
    // expecting a JSON type then the records may or may not be wrapped
    // in square brackets, we need to check
    if( rowMeta == null || pos[3] != '[' )
      arrayWrapped = pos[3] == '[';
    
    boolean reset = false;

    // Applied only on the first open, because the key is cleared afterwards. For example, pageSize
    // 100 and startOffset 25 adjust the loader's limit by -75 and set pageSize to 25.
    if( pageSizeKey != null )
    {
      if( this.startOffset > 0 && this.startOffset != pageSize )
      {
        pageLoader.adjustLimit(-pageSize+this.startOffset);
        pageSize = this.startOffset;

        reset = true;
      }

      pageSizeKey = null;
    }

    if( offsetKey != null )
    {
      if( skipCount >= 0 )
      {
        reset = true;

        pageLoader.setSkip(skipCount);
      }

      offsetKey = null;
    }
    
    // When either the size or the skip changed, the loader's new range is applied together with
    // the skip count.
    if( reset )
      applyRange(pageLoader.getRange(), skipCount);

    reader = new BufferedReader(new InputStreamReader(content, Utils.UTF8));

    // Reading resumes at the seek position, and the buffer indexes are reset so no characters from
    // earlier content remain.
    line = pos[0];
    column = pos[1];
    position = pos[2];
    bufferPos = 0;
    bufferEnd = 0;
    endOfStream = false;

    positioned = true;

    if( arrayWrapped )
    {
      // This is an array not an object so we need to find the open 
      // brace and we are now within the object
      expect('[');

      // Whitespace is skipped. A ']' means an empty array, end of stream means no rows, and '{'
      // enters the first row object.
      while( true )
      {
        int ch = nextChar(false);

        switch( ch )
        {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          continue;
        case ']':
          closeReader();
          return false; 
        case '{':
          enterObject();
          return true;
        case -1:
          closeReader();
          return false;  // end of document
        default:
          parseError(9949, "{", Character.toString((char)ch));
          break;
        }
      }
    }

    return true;
  }

  /** 
   * 
   * Method closeReader.
   */
  private final void closeReader()
  {
    // Marks the page as finished so later tryReadRow calls return false until readNativeRow clears
    // noMoreRows.
    noMoreRows = true;
    positioned = false;

    Utils.closeQuietly(reader);

    reader = null;
  }

  /** 
   * 
   * Method readRow.
   */
  private final void readRow()
  {
    if( trace.isEnabled() )
    {
      trace.reset();
      trace.add("positionedOnStartOfRow", positioned);
      trace.add("noMoreRows", noMoreRows);
      trace.add("line", line);
      trace.add("column", column);
      trace.log(Level.FINER, "readRow");
    }

    int n = 0;
    Value dv;

    // Without rowMeta, a row is an object whose values fill columns 0, 1 and so on in order. With
    // rowMeta, one typed value fills column 0 and no loop follows.
    if( rowMeta == null )
      expect('{');

    RowData rd = getRowData();

    // An empty object holds no values
    if( consume('}') )
    {
      positioned = false;

      return;
    }

    do
    {
      if( rowMeta == null )
        dv = readValue();
      else
        dv = readTypedValue(rowMeta.getType());

      rd.set(n++, dv);
    }
    while( rowMeta == null && consume(',') );

    if( rowMeta == null )
      expect('}');

    positioned = false;
  }

  /** 
   * 
   * Method skipToNextRow.
   */
  private final boolean skipToNextRow()
  {
    // A reader still positioned from openFile reads no characters here.
    if( positioned )
      return true;

    positioned = true;

    while( true )
    {
      int n = nextChar(false);

      switch( n )
      {
      case ' ':
      case '\t':
      case '\n':
      case '\r':
        continue;
      // For a non-wrapped result, '}' closes the enclosing object and ends the page. Any character
      // that neither returns nor continues reaches the parseError for 9953 below.
      case '}':
        if( !arrayWrapped )
        {
          closeReader();
          return false;
        }
        break;
      // In an array, a comma separates row objects and scanning continues.
      case ',':
        if( !arrayWrapped )
          break;
        continue;
      case ']':
        if( arrayWrapped )
        {
          // Split counts segments, so "/a/b" gives 3 parts. It then searches again from "/a/" for
          // another block, and pos[3] of -1 means none was found.
          if( path != null && path.split("/").length > 2 )
          {
            // reset to a location within the search range, check for another block
            try
            {
              String p = path.substring(0, path.lastIndexOf('/')+1);

              int[] pos = parser.seekToPath(p, path, line, column, position, reader);

              if( pos[3] != -1 )
              {
                line = pos[0];
                column = pos[1];
                position = pos[2];

                return true;
              }
            }
            catch( IOException e )
            {
              throw ErrorFactory.wrap(e);
            }
          }

          closeReader();
          return false;
        }
        break;
      // '{' starts a row only for top-level operations or array-wrapped results.
      case '{':
        if( !topLevel && !arrayWrapped )
          break;

        enterObject();
        return true;
      case -1:
        // End of stream ends the page for top-level or non-wrapped results; inside an open array
        // it reports error 9952.
        if( topLevel || !arrayWrapped )
        {
          closeReader();
          return false;
        }
        parseError(9952, new String[0]);
        break;
      }

      parseError(9953, new String[] {Character.toString((char)n)});
    }
  }

  /** 
   * 
   * Method setFilter.
   * @param filter
   */
  final void setFilter(String filter)
  {
    context.setFilter(filter);
  }

  final void setEnabled(boolean enabled)
  {
    // An explicit false makes fetchPage return null instead of loading a page.
    this.enabled = enabled;
  }

  final void setStartOffset(int startOffset)
  {
    // Used in openFile on the first open while a page-size key is pending, and only when it is
    // above zero and differs from pageSize.
    this.startOffset = startOffset;
  }

  final void setSkipCount(int skipCount)
  {
    this.skipCount = skipCount;
  }
}
