/*
 * Turns JSON text into rows for a ResultReader. It scans characters from a buffered reader into
 * Jackson nodes and counts line and column for error messages. Subclasses fetch pages through
 * fetchPage, read one row per readNativeRow call with expect, consume, readValue and enterObject,
 * and say whether the service skips rows by offset. next settles the plan's skip on its first
 * call, clears the shared RowData before each row and counts delivered rows in totalRows. read,
 * consume, enterObject and readJson share one pushback slot, so only one character can be pushed
 * back at a time.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestContext;
import com.ibm.fluidquery.jiraphoenix.api.core.Page;
import com.ibm.fluidquery.jiraphoenix.api.core.Tracer;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.data.RowData;
import com.ibm.fluidquery.jiraphoenix.api.data.Value;
import com.ibm.fluidquery.jiraphoenix.api.io.ResultReader;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Reads the rows of a query from JSON text, a character at a time, asking for further pages as the
 * subclass decides. It skips and takes rows as the query's plan says: the skip falls to the
 * service when the reader pages by offset, and to the reader otherwise.
 */
public abstract class JsonRowReader implements ResultReader {
  /**
   * One factory builds every node that readJson returns.
   */
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  /**
   * Only an optional minus followed by digits matches; such text becomes a long, while text like
   * 1.5 or 1e3 goes to BigDecimal.
   */
  private static final Pattern INTEGER = Pattern.compile("-?\\d+");

  protected final Tracer trace = new Tracer(getClass().getName());
  protected final DataSource dataSource;
  protected final RestContext context;
  protected boolean root;
  protected boolean isChild;
  protected boolean pagingAllowed;
  protected boolean noData;
  protected String pageSizeKey;
  protected String offsetKey;
  protected JsonRowReader[] children;
  protected int rowInPage;
  protected int pageSize;
  protected int totalRows;
  /**
   * Row limit from the plan; it stays Integer.MAX_VALUE when the query has no plan.
   */
  protected int rowsWanted = Integer.MAX_VALUE;
  protected BufferedReader reader;
  protected int line;
  protected int column;
  protected int position;
  protected int bufferPos;
  protected int bufferEnd;
  protected boolean endOfStream;
  /**
   * The characters from bufferPos up to bufferEnd have not yet been handed out by read.
   */
  private final char[] buffer = new char[8192];
  /**
   * -1 means the slot is empty, so pushing back the end-of-text marker stores nothing and read
   * finds the end again through endOfStream.
   */
  private int pushedBack = -1;
  private final Query query;
  private final RowData rowData = new RowData();
  private int pagesLoaded;
  /**
   * -1 until the first next call works out how many rows remain to skip.
   */
  private int toSkip = -1;

  protected JsonRowReader(final Query query, final DataSource dataSource, final RestContext context) {
    this.query = query;
    this.dataSource = dataSource;
    this.context = context;
    // The starting page size comes from the context; applyRange may replace it later.
    this.pageSize = context.getPageSize();
    if (query.getPlan() != null) {
      rowsWanted = query.getPlan().getTakeCount();
    }
  }

  protected abstract boolean readNativeRow() throws QueryException;

  protected abstract Page fetchPage() throws QueryException;

  protected abstract boolean supportsOffsetPaging();

  protected abstract boolean isStreamed();

  protected abstract boolean isJsonFormat();

  public Query getQuery() {
    return query;
  }

  public Operation getOperation() {
    return query.getSource().getTable();
  }

  @Override
  public RowData getRowData() {
    return rowData;
  }

  @Override
  public boolean next() throws QueryException {
    if (noData) {
      return false;
    }
    // The skip is settled once. It is zero when there is no plan or the service skips by offset,
    // and otherwise the plan's skip count, which the reader reads and throws away.
    if (toSkip < 0) {
      toSkip = query.getPlan() == null || supportsOffsetPaging() ? 0 : query.getPlan().getSkipCount();
    }
    // Each skipped row is read into rowData and discarded; running out of rows while skipping ends
    // the result with no row returned.
    for (; toSkip > 0; toSkip--) {
      rowData.clear();
      if (!readNativeRow()) {
        return false;
      }
    }
    rowData.clear();
    // A row is counted before the read and uncounted when none came, so totalRows holds only
    // delivered rows.
    totalRows++;
    if (readNativeRow()) {
      return true;
    }
    totalRows--;
    return false;
  }

  @Override
  public void close() {
    // With reader null, read returns -1 once the buffer is drained.
    Utils.closeQuietly(reader);
    reader = null;
  }

  /** The next page's response, or null when the reader asks for no more. */
  protected NativeResponse nextResponse() throws QueryException {
    final Page page = fetchPage();
    // A null page ends paging without counting a page.
    if (page == null) {
      return null;
    }
    // Only fetched pages are counted, so getCursor gives the next page's index: 0 before the
    // first.
    pagesLoaded++;
    return page.getResponse();
  }

  /** The index of the next page to load. */
  protected int getCursor() {
    return pagesLoaded;
  }

  /** The rows in a block of the reader: its page size. */
  protected int getBlockSize() {
    // A page size of zero or less still yields blocks of one row.
    return Math.max(1, pageSize);
  }

  /** Limits the blocks the reader reads; this reader reads every block its pages hold. */
  protected void setLimit(final int blocks) {
  }

  /** Takes the page size of the range the loader holds now. */
  protected void applyRange(final int[] range, final int skip) {
    // Only range[1] is used here; range[0] and skip are ignored.
    pageSize = range[1];
  }

  /** 1 while the reader pages by offset and learns the service's paging from its responses. */
  public int getMode() {
    return pagingAllowed && supportsOffsetPaging() ? 1 : 0;
  }

  /**
   * @param skipWhitespace pass over white space first
   * @return the next character, or -1 at the end of the text
   */
  protected int nextChar(final boolean skipWhitespace) {
    int c;
    do {
      // With skipWhitespace, blanks and line breaks are passed over; -1 is not white space, so the
      // loop stops at end of text.
      c = read();
    } while (skipWhitespace && Character.isWhitespace(c));
    return c;
  }

  private int read() {
    // A pushed-back character leaves position, line and column alone because they were counted on
    // its first read.
    if (pushedBack != -1) {
      final int c = pushedBack;
      pushedBack = -1;
      return c;
    }
    if (bufferPos == bufferEnd) {
      // Once the stream has ended, or no reader is open, every call returns -1 without reading.
      if (endOfStream || reader == null) {
        return -1;
      }
      try {
        bufferEnd = reader.read(buffer, 0, buffer.length);
      } catch (final IOException e) {
        throw ErrorFactory.wrap(e);
      }
      bufferPos = 0;
      // reader.read gives -1 at end of stream; both that and 0 are taken as the end.
      if (bufferEnd <= 0) {
        bufferEnd = 0;
        endOfStream = true;
        return -1;
      }
    }
    final char c = buffer[bufferPos++];
    position++;
    // line and column start at 0; a newline moves to the next line and resets the column, so a
    // line's first character has column 1.
    if (c == '\n') {
      line++;
      column = 0;
    } else {
      column++;
    }
    return c;
  }

  /** The reader has just read the '{' of a row; it is read again as the row's start. */
  protected void enterObject() {
    // This replaces any pushed-back character; the next read returns '{'.
    pushedBack = '{';
  }

  protected void expect(final char c) {
    final int n = nextChar(true);
    if (n != c) {
      // The error receives the expected character and what came instead, or the words end of data.
      parseError(9949, String.valueOf(c), n == -1 ? "end of data" : Character.toString((char) n));
    }
  }

  /** Reads c when it comes next, past white space. */
  protected boolean consume(final char c) {
    final int n = nextChar(true);
    if (n == c) {
      return true;
    }
    // Only the unexpected character is pushed back; the white space before it stays consumed.
    pushedBack = n;
    return false;
  }

  protected void parseError(final int code, final String... args) {
    final Object[] all = new Object[args.length + 2];
    System.arraycopy(args, 0, all, 0, args.length);
    all[args.length] = line;
    all[args.length + 1] = column;
    // The result of ErrorFactory.create is thrown, so parseError ends by throwing.
    throw ErrorFactory.create(code, all);
  }

  /** Reads a member, "key": value. */
  protected Value readValue() {
    expect('"');
    final String key = readString();
    expect(':');
    return new Value(key, readJson());
  }

  /**
   * Reads a bare value, the row of a table whose one column has the given type; the value is
   * converted to that type when the row is handed to SQL.
   */
  protected Value readTypedValue(final String type) {
    return new Value(null, readJson());
  }

  private JsonNode readJson() {
    final int c = nextChar(true);
    switch (c) {
    case '{':
      final ObjectNode obj = NODES.objectNode();
      // {} returns an empty node without reading members. Otherwise members are read while a comma
      // follows, and the closing brace must come next.
      if (!consume('}')) {
        do {
          final Value v = readValue();
          // A repeated key replaces the earlier value, since ObjectNode.set overwrites.
          obj.set(v.getKey(), v.getValue());
        } while (consume(','));
        expect('}');
      }
      return obj;
    case '[':
      final ArrayNode array = NODES.arrayNode();
      if (!consume(']')) {
        do {
          array.add(readJson());
        } while (consume(','));
        expect(']');
      }
      return array;
    case '"':
      return NODES.textNode(readString());
    default:
      final StringBuilder sb = new StringBuilder();
      int n = c;
      // A scalar runs until a comma, a closing bracket or brace, a blank, a line break or end of
      // text; the character that stops it is pushed back for the caller.
      while (n != -1 && ",}] \t\r\n".indexOf(n) < 0) {
        sb.append((char) n);
        n = read();
      }
      pushedBack = n;
      final String text = sb.toString();
      switch (text) {
      case "true":
        return NODES.booleanNode(true);
      case "false":
        return NODES.booleanNode(false);
      case "null":
        return NODES.nullNode();
      default:
        try {
          // For example, 42 becomes a long node and 3.14 a BigDecimal node. Digits beyond the long
          // range make parseLong throw, and that text is reported as a bad value, as is any word
          // other than true, false or null.
          return INTEGER.matcher(text).matches() ? NODES.numberNode(Long.parseLong(text)) : NODES.numberNode(new BigDecimal(text));
        } catch (final NumberFormatException e) {
          parseError(9949, "value", text);
          return null;
        }
      }
    }
  }

  private String readString() {
    final StringBuilder sb = new StringBuilder();
    while (true) {
      int c = read();
      if (c == -1) {
        // End of text inside a string is an error; parseError throws, so -1 is never appended.
        parseError(9952);
      }
      if (c == '"') {
        return sb.toString();
      }
      if (c == '\\') {
        c = read();
        switch (c) {
        case 'n':
          sb.append('\n');
          break;
        case 't':
          sb.append('\t');
          break;
        case 'r':
          sb.append('\r');
          break;
        case 'b':
          sb.append('\b');
          break;
        case 'f':
          sb.append('\f');
          break;
        case 'u':
          final char[] hex = new char[4];
          for (int i = 0; i < 4; i++) {
            hex[i] = (char) read();
          }
          sb.append((char) Integer.parseInt(new String(hex), 16));
          break;
        default:
          // Any other escaped character, such as a quote, backslash or slash, is kept as itself.
          sb.append((char) c);
        }
      } else {
        sb.append((char) c);
      }
    }
  }
}
