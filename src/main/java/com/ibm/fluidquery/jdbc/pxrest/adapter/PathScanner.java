/*
 * Streams a JSON response one character at a time while keeping a slash-separated path of the keys
 * around the current point. It uses that path to read settings at configured paths and to find
 * where the results array or object begins. seekToResults resets the position, scans until every
 * wanted item is found, then rewinds the ContentStream and skips to the recorded offset of the
 * results' opening bracket. seekToPath resumes a scan on a supplied reader to reach a deeper path.
 * readChar is the only source of characters: it updates line, column and offset and stores the
 * position before each read in the prev fields.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.core.ContentStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class PathScanner {

	/**
	 * Position of the next character: line starts at 1, column counts characters on the current
	 * line, and offset counts every reader call, including one that hits end of input.
	 */
	private int    line;
	private int    column;
	private int    offset;
	/**
	 * Created by seekToResults, or taken from the caller in seekToPath so that a scan continues on
	 * the same reader.
	 */
	private BufferedReader reader;
	/**
	 * Holds one character returned ahead of the reader; -1 means nothing is held.
	 */
	private int    pushedBack = -1;
	/**
	 * Snapshot of the position taken at the start of each readChar, giving where the returned
	 * character starts; used to record bracket positions.
	 */
	private int 	prevLine=0;
	private int 	prevColumn=0;
	private int 	prevOffset=0;
	
	
	
	/**
	 * Powers of two, one per item seekToResults looks for; their sum over the configured items is
	 * setAll, and the scan stops when flags equals it.
	 */
	private static final int FLAG_ENABLE = 1;
	private static final int FLAG_FILTER = 2;
	private static final int FLAG_START = 4;
	private static final int FLAG_SKIP = 8;
	private static final int FLAG_RESULTS = 16;
    /**
     * Position of the first results array or object start, -1 until found; seekToPath also writes
     * these.
     */
    private int arrayLine;
    private int arrayColumn;
    private int arrayOffset;
    private int objectLine;
    private int objectColumn;
    private int objectOffset;

	PathScanner() {
		//do nothing
	}
	
	/**
	 * Reads the settings found in the response into the cursor and positions the stream
	 * at the start of the results.
	 * @param cursor
	 * @param physicalInputStream
	 * @return line, column, offset and opening character of the results, or -1 as last element if none was found
	 * @throws IOException
	 */
    final int[] seekToResults(RestRowReader cursor, ContentStream physicalInputStream) throws IOException {
    	this.line   = 1;
    	this.column = 0;
    	this.offset = 0;
    	this.reader = new BufferedReader(new InputStreamReader(physicalInputStream, Utils.UTF8));
        RestSettings conf = cursor.getConfig();
        String path = cursor.getPath();	 
        boolean inNoPath = false;
        // A path of ".", or no path on an identity cursor, means the results are the top-level
        // value, located by the first bracket rather than by a key.
        if (".".equals(path) || (path == null && cursor.isIdentity())) {
    		path = null;
    		inNoPath = true;
    	}
    	arrayColumn = arrayLine = arrayOffset = -1;
    	objectColumn = objectLine = objectOffset = -1;
    	// Mode 1 is required for the start and skip values to be read.
    	boolean infer = cursor.getMode() == 1;
    	
    	String enablePath  = null;
    	String filterPath  = null;
    	String startPath   = null;
    	String skipPath    = null;
    	if (conf != null) {
    		// Each configured path gets a leading '/' so it can be compared character by character
    		// with pathBuf, where key b inside top-level key a reads "/a/b".
    		enablePath  = conf.getEnablePath()  == null ? null : '/' + Utils.toPath(conf.getEnablePath(), '/');
        	filterPath  = conf.getFilterPath()  == null ? null : '/' + Utils.toPath(conf.getFilterPath(), '/');
            startPath   = conf.getStartPath()   == null ? null : '/' + Utils.toPath(conf.getStartPath(), '/');
            skipPath = infer && conf.getSkipPath() != null ? '/' + Utils.toPath(conf.getSkipPath(), '/') : null;
    	}
    	// For example, configuring only filter and results gives setAll = 2 + 16 = 18.
    	int setAll = (enablePath  == null ? 0 : FLAG_ENABLE)
    			   + (filterPath  == null ? 0 : FLAG_FILTER)
	               + (startPath    == null ? 0 : FLAG_START)
	               + (skipPath == null ? 0 : FLAG_SKIP)
	               + (path == null ? 0 : FLAG_RESULTS);
    	
    	int flags = 0;
    	// Configured values are reset first, so a response that lacks them leaves the cursor
    	// disabled, unfiltered, at start offset 0, or with skip count -1.
    	if (enablePath != null) {
    		cursor.setEnabled(false);
    	}
    	if (filterPath != null) {
    		cursor.setFilter(null);
    	}
    	if (startPath != null) {
    		cursor.setStartOffset(0);
    	}
    	if (skipPath != null) {
    		cursor.setSkipCount(-1);
    	}
    	
   	
        // pathBuf grows by '/' at each opening bracket and by key characters inside strings while
        // inPath is true. Commas and closing brackets cut it back.
        StringBuilder pathBuf = new StringBuilder();
        boolean inString = false;
        boolean inPath = true;
        while (true) {
        	int c = readChar();
            switch (c) {
                case -1:
                	// With no bracket recorded, -1 in the last slot reports that no results were
                	// found. Otherwise flags is forced to setAll so the check after the switch
                	// returns.
                	if (arrayLine == -1 && objectLine == -1) {
                		return new int[] {line, column, offset, -1};
                	} 
                	//end of input: return the top-level structure found
                	flags = setAll;
                    break;
                case ',':
                    if (inString) {
                        if (inPath) {
                            pathBuf.append((char) c);
                        }
                    } else {
                        // A comma outside a string ends a member, so the last key is dropped but
                        // its '/' kept, e.g. "/a/b" becomes "/a/".
                        pathBuf.setLength(lastIndexOf(pathBuf, '/') + 1);
                        inPath = true;
                    }
                    break;
                case '"':
                    // A closing quote while inPath ends a key. The key is checked against each
                    // configured path not yet found, in this order, and a match reads that key's
                    // value.
                    if (inString) {
                        if (inPath) {
                        	if ((flags & FLAG_ENABLE) == 0 && pathMatches(enablePath, pathBuf)) {
                        		// Enable and filter values are read in any mode; enable accepts
                        		// true, false or null.
                        		cursor.setEnabled(readBooleanValue());
                        		flags |= FLAG_ENABLE;
                        	} else if ((flags & FLAG_FILTER) == 0 && pathMatches(filterPath, pathBuf)) {
                        		cursor.setFilter(readStringValue());
                        		flags |= FLAG_FILTER;
                        	} else if (infer && (flags & FLAG_START) == 0 && pathMatches(startPath, pathBuf)) {
                        		cursor.setStartOffset(readIntValue());
                        		flags |= FLAG_START;
                        		// readIntValue leaves the character after the number, possibly
                        		// a comma or closing brace, to the main loop. The key is dropped
                        		// here, as that comma would have done.
                        		pathBuf.setLength(lastIndexOf(pathBuf, '/') + 1);
                        	} else if (infer && (flags & FLAG_SKIP) == 0 && pathMatches(skipPath, pathBuf)) {
                        	    cursor.setSkipCount(readIntValue());
                        	    flags |= FLAG_SKIP;
                        	    pathBuf.setLength(lastIndexOf(pathBuf, '/') + 1);
                        	} else if ((flags & FLAG_RESULTS) == 0 && pathMatches(path, pathBuf)) {
                        		flags |= FLAG_RESULTS;
                        		//find the start of the results
                        		while (arrayLine == -1 && objectLine == -1) {
                        			// Characters are read until the first '[' or '{'. The prev
                        			// fields then hold that bracket's own position.
                        			int next = readChar();
                        			switch (next) {
                        			case -1:
                        				return new int[] {line, column, offset, -1};
                        			case '[':
                        				arrayLine = prevLine;
                        				arrayColumn = prevColumn;
                        				arrayOffset = prevOffset;
                        				break;
                        			case '{':
                        				objectLine = prevLine;
                        				objectColumn = prevColumn;
                        				objectOffset = prevOffset;
                        				break;
                        			}
                        		}
                        		// The bracket read here opens a level, as in the main loop, so
                        		// members after the results keep their paths.
                        		pathBuf.append('/');
                        	}
                        }
                        // After any closing quote the next string counts as a key again; a colon
                        // outside a string turns this off.
                        inPath = true;
                    }
                    inString = !inString;
                    break;
                case ':':
                    if (inString) {
                        if (inPath) {
                            pathBuf.append((char) c);
                        }
                    } else {
                        // A colon outside a string starts a value, which stays out of the path
                        // until the next comma or bracket.
                        inPath = false;
                    }
                    break;
                case '[':
                case '{':
                	if (inString) {
                		pathBuf.append((char)c);
                	} else {
                		//need to account for start array and/or object if not targeting and capture detail
                		if (path == null &&  c == '[' && arrayLine == -1) {
                			arrayLine = prevLine;
                			arrayColumn = prevColumn;
                    		arrayOffset = prevOffset;
                		} else if (path == null && c == '{' && objectLine == -1) {
                			objectLine = prevLine;
                			objectColumn = prevColumn;
                    		objectOffset = prevOffset;
                		}
                		 // A new level starts here. Array elements have no quoted name, so key x
                		 // in objects inside array arr reads "/arr//x".
                		 pathBuf.append('/');
                	     inPath = true;
                	}
                	break;
                case '}':
                case ']':
                    if (inString) {
                        if (inPath) {
                            pathBuf.append((char) c);
                        }
                    } else {
                        // A closing bracket removes the last '/' and what follows it, e.g. "/a/b"
                        // becomes "/a". The parent key stays until the next comma.
                        pathBuf.setLength(lastIndexOf(pathBuf, '/'));
                        inPath = true;
                    }
                    break;
                case '\\':
                	// The backslash and the escaped character are kept together, so an escaped
                	// quote or bracket never changes the scan state. Keys containing escapes match
                	// only in their escaped form; escapes in values stay out of the path.
                	if (inString && inPath) {
                		pathBuf.append('\\');
                	}
                	c = readChar();
                	if (c != -1 && inString && inPath) {
                		pathBuf.append((char) c);	
                	}
                	break;
                default:
                    if (inString && inPath) {
                		pathBuf.append((char) c);
                    }
                    break;
            }
            // Once every wanted item is found the stream is repositioned. With no path and both
            // brackets seen, an object that comes first wins; otherwise the array is used.
            if (flags == setAll) {
        		if (inNoPath && arrayLine != -1 && objectLine != -1 && objectOffset < arrayOffset) {
        			return skipToObjectStart(physicalInputStream);
        		} else if (arrayLine != -1) {
        			return skipToArrayStart(physicalInputStream);
        		} else if (objectLine != -1) {
        			return skipToObjectStart(physicalInputStream);
        		}
        	}
        }
    }

    /**
     * Continues scanning from the given position until pathToResults is matched and the
     * following array or object start has been read.
     * @return line, column, offset and the opening character, or -1 as last element at end of input
     * @throws IOException
     */
    public int[] seekToPath(String startPath, String pathToResults, int line, int column, int offset, BufferedReader reader)
            throws IOException {
        if (pathToResults == null) {
            throw new IllegalArgumentException("pathToResults cannot be null. This method only applies to response that has results multiple levels deep.");
        }
        int arrayIdx = -1;
        int objectIdx = -1;
        this.line    = line;
        this.column  = column;
        this.offset  = offset;
        this.reader  = reader;
        boolean inString = false;
        boolean inPath = true;
        // buf starts from startPath so paths continue from the level where the earlier scan
        // stopped. It must use the same '/' form that pathMatches compares.
        StringBuilder buf = new StringBuilder(startPath);
        while (true) {
            int c = readChar();
            switch (c) {
            case -1:
            	return new int[] {this.line, this.column, this.offset, -1};
            case ',':
                if (inString) {
                    if (inPath) {
                        buf.append((char) c);
                    }
                } else {
                    buf.setLength(lastIndexOf(buf, '/') + 1);
                    inPath = true;
                }
                break;
            case '"':
                if (inString) {
                    // Only one path is sought here. A match returns at once with the opening
                    // character in the last slot, leaving the reader just past it.
                    if (inPath && pathMatches(pathToResults, buf)) {
  
                    	//find marker
                    	while (arrayIdx == -1 && objectIdx == -1) {
                            c = readChar();
                            switch (c) {
                            case -1:
                            	return new int[] {this.line, this.column, this.offset, -1};
                            case '[':
                				arrayLine = prevLine;
                				arrayColumn = prevColumn;
                				arrayOffset = prevOffset;
                            	// arrayIdx and objectIdx only end the loop. The returned position
                            	// is the live one after the bracket, while the bracket's own
                            	// position goes to the shared fields.
                            	arrayIdx = c;
                            	break;
                            case '{':
                				objectLine = prevLine;
                				objectColumn = prevColumn;
                				objectOffset = prevOffset;
                            	objectIdx = c;
                            	break;
                            }
                    	}
                    	
                    	return new int[] {this.line, this.column, this.offset, c};
                    }
                    inPath = true;
                }
                inString = !inString;
                break;
            case ':':
                if (inString) {
                    if (inPath) {
                        buf.append((char) c);
                    }
                } else {
                    inPath = false;
                }
                break;
            case '[':
            case '{':
            	if (inString) {
            		buf.append((char)c);
            	} else {
                 buf.append('/');
            	 inPath = true;
            	}
            	break;
            case '}':
            case ']':
                if (inString) {
                    if (inPath) {
                        buf.append((char) c);
                    }
                } else {
                    buf.setLength(lastIndexOf(buf, '/'));
                    inPath = true;
                }
                break;
            case '\\':
            	if (inString && inPath) {
            		buf.append('\\');
            	}
            	c = readChar();
            	if (c != -1 && inString && inPath) {
            		buf.append((char) c);	
            	}
            	break;
            default:
                if (inString && inPath) {
            		buf.append((char) c);
                }
                break;
            }
        }
    }

    private final int[] skipToArrayStart(ContentStream fluidQueryInputStream) throws IOException {
    	// The stream is rewound and advanced by the bracket's offset, which is the count of
    	// characters before it, so the caller's next read returns the bracket.
    	skipBytes(fluidQueryInputStream, arrayOffset);
    	return new int[] {arrayLine, arrayColumn, arrayOffset, '['};
    }
    
    private final int[] skipToObjectStart(ContentStream fluidQueryInputStream) throws IOException {
    	skipBytes(fluidQueryInputStream, objectOffset);
    	return new int[] {objectLine, objectColumn, objectOffset, '{'};
    }
    
    /**
     * Rewinds the stream and skips the given number of characters, reading the
     * continuation bytes of each UTF-8 encoded character. A four-byte character is two chars.
     * @param fluidQueryInputStream
     * @param charsToSkip
     * @throws IOException
     */
    private final void skipBytes(ContentStream fluidQueryInputStream, int charsToSkip) throws IOException {
    	 // charsToSkip counts characters, so each lead byte's continuation bytes are read as
    	 // well. Bit 0x20 set means two extra bytes, and 0x10 also set means three. For example,
    	 // 0xE2 (1110 0010) reads two more.
    	 fluidQueryInputStream.rewind();
         while (charsToSkip-- > 0) {
        	 int c = fluidQueryInputStream.read();
        	 // For example, 0xC3 (1100 0011) has 0x20 clear, so exactly one continuation byte is
        	 // read and one character counted.
        	 if ((c & 0x80) != 0) {
        		 fluidQueryInputStream.read();
        		 if ((c & 0x20) != 0) {
        			 fluidQueryInputStream.read();
        			 if ((c & 0x10) != 0) {
        				 fluidQueryInputStream.read();
        				 charsToSkip--;
        			 }
        		 }
             }
         }
    }

    /**
     * A null path never matches, so unconfigured items are never found. Lengths must be equal, so
     * "/a" does not match "/ab".
     */
    private final boolean pathMatches(String path, StringBuilder pathBuf) {
        int len = pathBuf.length();
        if (path == null || path.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (path.charAt(i) != pathBuf.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 rather than -1 when delim is absent, so the callers' +1 keeps one character.
     */
    private final int lastIndexOf(StringBuilder pathBuf, char delim) {
        for (int i = pathBuf.length() - 1; i >= 0; i--) {
            if (pathBuf.charAt(i) == delim) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Skips to the colon, then the opening quote, and returns the characters up to the next quote
     * that no backslash escapes; an escaped character is taken as itself. Returns an empty string
     * if input ends.
     */
    private final String readStringValue() throws IOException {
        int c = readChar();
        while (c != ':' && c != -1) {
            c = readChar();
        }
        while (c != '"' && c != -1) {
            c = readChar();
        }
        StringBuilder sb = new StringBuilder();
        c = readChar();
        while (c != -1 && c != '"') {
            if (c == '\\') {
                c = readChar();
            }
            sb.append((char) c);
            c = readChar();
        }
        return sb.toString();
    }

    /**
     * Skips to the colon, then to the first digit, and reads consecutive digits, e.g. ": 25,"
     * gives 25. The character after the last digit is pushed back for the next readChar. Returns 0
     * if input ends before a digit.
     */
    private final int readIntValue() throws IOException {
        int c = readChar();
        while (c != ':' && c != -1) {
            c = readChar();
        }
        while ((c < '0' || c > '9') && c != -1) {
        	c = readChar();
        }
        // Digits accumulate left to right: '3' then '7' gives 0*10+3 = 3, then 3*10+7 = 37.
        int value = 0;
        while(c >= '0' && c <= '9') {
        	value = (value * 10) + c - '0';
        	c = readChar();
        }
        pushedBack = c;
        return value;
    }
    
    /**
     * Skips to the colon, then to the first 't', 'f' or 'n', and checks the rest of the literal.
     * null counts as false. Any other text, or end of input, throws error 9812 from ErrorFactory.
     */
    private final boolean readBooleanValue() throws IOException {
        int c = readChar();
        while (c != ':' && c != -1) {
            c = readChar();
        }
        while (c != 't' && c != 'f' && c != 'n' && c != -1) {
            c = readChar();
        }
        boolean match;
        switch (c) {
            case 'f':
                match = readChar() == 'a';
                match = match && readChar() == 'l';
                match = match && readChar() == 's';
                match = match && readChar() == 'e';
                if (match) {
                    return false;
                } else {
                    throw ErrorFactory.create(9812);
                }
            case 't':
                match = readChar() == 'r';
                match = match && readChar() == 'u';
                match = match && readChar() == 'e';
                if (match) {
                    return true;
                } else {
                    throw ErrorFactory.create(9812);
                }
            case 'n':
                match = readChar() == 'u';
                match = match && readChar() == 'l';
                match = match && readChar() == 'l';
                if (match) {
                    return false;
                } else {
                    throw ErrorFactory.create(9812);
                }
            default:
                throw ErrorFactory.create(9812);
        }
    }

    private final int readChar() throws IOException {
    	// The prev fields are set before anything is consumed, so after the call they hold where
    	// the returned character started.
    	this.prevLine = line;
    	this.prevColumn = column;
    	this.prevOffset = offset;
        // A held character is returned without changing line, column or offset, since it was
        // counted when first read.
        if (pushedBack != -1) {
            int c = pushedBack;
            pushedBack = -1;
            return c;
        }
        int c = reader.read();
        offset++;
        // A carriage return advances only offset, and a newline resets column to 0, so CRLF counts
        // as one line break.
        switch (c) {
            case '\r':
                break;
            case '\n':
                line++;
                column = 0;
                break;
            case -1:
                break;
            default:
                column++;
                break;
        }
        return c;
    }

}
