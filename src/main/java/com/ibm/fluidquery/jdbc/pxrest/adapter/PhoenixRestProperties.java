package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.props.PropertySet;
import com.ibm.fluidquery.jiraphoenix.api.props.SizeValidator;

/**
 * Properties of the REST adapter.
 *
 */
public class PhoenixRestProperties extends PropertySet {

    /**
     * Default size for a binary data type when defining a table.
     */
    public static final String DEFAULT_BINARY_SIZE_KEY = "defaultbinarysize";

    /**
     * Default value for {@link #DEFAULT_BINARY_SIZE_KEY}.
     */
    public static final String DEFAULT_BINARY_SIZE = "1.5x";

    /**
     * Enables the detection of binary data.
     * 
     */
    public static final String DETECT_BINARY_KEY = "detectBinary";

    /**
     * Default value for {@link #DETECT_BINARY_KEY}.
     */
    public static final boolean DETECT_BINARY = true;

    /**
     * Default size for a character data type when defining a table.
     */
    public static final String DEFAULT_VARCHAR_SIZE_KEY = "defaultvarcharsize";

    /**
     * Default value for {@link #DEFAULT_VARCHAR_SIZE_KEY}.
     */
    public static final String DEFAULT_VARCHAR_SIZE = "1.5x";

    /**
     * Extended time zone types will be used in place of Timestamp/Time types.
     */
    public static final String USE_TZ_TYPES_KEY = "usetztypes";

    /**
     * Default value for {@link #USE_TZ_TYPES_KEY}.
     */
    public static final boolean USE_TZ_TYPES = false;

    /**
     * Percentage threshold used when generating a schema.
     */
    public static final String THRESHOLD_KEY = "threshold";

    /**
     * Default value for {@link #THRESHOLD_KEY}.
     */
    public static final double THRESHOLD = 0d;

    /**
     * Minimum value for {@link #THRESHOLD_KEY}.
     */
    public static final double THRESHOLD_MIN = 0d;

    /**
     * Maximum value for {@link #THRESHOLD_KEY}.
     */
    public static final double THRESHOLD_MAX = 100d;

    /**
     * Maximum size in bytes for a binary data type.
     */
    public static final String MAX_BINARY_SIZE_KEY = "maxbinarysize";

    /**
     * Default value for {@link #MAX_BINARY_SIZE_KEY}.
     */
    public static final int MAX_BINARY_SIZE = 4000;

    /**
     * Minimum value for {@link #MAX_BINARY_SIZE_KEY}.
     */
    public static final int MAX_BINARY_SIZE_MIN = 1;

    /**
     * Maximum size for a character data type.
     */
    public static final String MAX_VARCHAR_SIZE_KEY = "maxvarcharsize";

    /**
     * Default value for {@link #MAX_VARCHAR_SIZE_KEY}.
     */
    public static final int MAX_VARCHAR_SIZE = 4000;

    /**
     * Minimum value for {@link #MAX_VARCHAR_SIZE_KEY}.
     */
    public static final int MAX_VARCHAR_SIZE_MIN = 1;

    /**
     * Minimum size in bytes for a binary data type.
     */
    public static final String MIN_BINARY_SIZE_KEY = "minbinarysize";

    /**
     * Default value for {@link #MIN_BINARY_SIZE_KEY}.
     */
    public static final int MIN_BINARY_SIZE = 1;

    /**
     * Minimum value for {@link #MIN_BINARY_SIZE_KEY}.
     */
    public static final int MIN_BINARY_SIZE_MIN = 1;

    /**
     * Minimum size for a character data type.
     */
    public static final String MIN_VARCHAR_SIZE_KEY = "minvarcharsize";

    /**
     * Default value for {@link #MIN_VARCHAR_SIZE_KEY}.
     */
    public static final int MIN_VARCHAR_SIZE = 64;

    /**
     * Minimum value for {@link #MIN_VARCHAR_SIZE_KEY}.
     */
    public static final int MIN_VARCHAR_SIZE_MIN = 1;

    /**
     * Enables pretty printing of produced results.
     */
    public static final String PRETTY_PRINT_KEY = "prettyprint";

    /**
     * Default value for {@link #PRETTY_PRINT_KEY}.
     */
    public static final boolean PRETTY_PRINT = true;

    /**
     * Data type used for JSON values.
     * <p>
     * Possible values are stored in {@link #JSON_TYPE_VALUES}.
     */
    public static final String JSON_TYPE_KEY = "jsontype";

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final String JSON_TYPE_JSON = "JSON";

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final String JSON_TYPE_LONG_VARCHAR = "LongVarChar";

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final String JSON_TYPE_VARCHAR = "VarChar";

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final String[] JSON_TYPE_VALUES = { //
            JSON_TYPE_JSON, //
            JSON_TYPE_LONG_VARCHAR, //
            JSON_TYPE_VARCHAR, //
    };

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final int JSON_TYPE_JSON_INDEX = 0;

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final int JSON_TYPE_LONG_VARCHAR_INDEX = 1;

    /**
     * @see #JSON_TYPE_KEY
     */
    public static final int JSON_TYPE_VARCHAR_INDEX = 2;

    /**
     * Default value for {@link #JSON_TYPE_KEY}.
     */
    public static final String JSON_TYPE_DEFAULT = JSON_TYPE_JSON;

    /**
     * Strategy on how to generate the virtual table schema for a given source.
     * <p>
     * Possible values are stored in {@link #SCHEMA_FORMAT_VALUES}.
     */
    public static final String SCHEMA_FORMAT_KEY = "schemaformat";

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final String SCHEMA_FORMAT_NORMALIZE_ALL = "normalizeAll";

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final String SCHEMA_FORMAT_FLATTEN = "flatten";

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final String SCHEMA_FORMAT_MIXED = "mixed";

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final String[] SCHEMA_FORMAT_VALUES = { //
            SCHEMA_FORMAT_NORMALIZE_ALL, //
            SCHEMA_FORMAT_FLATTEN, //
            SCHEMA_FORMAT_MIXED, //
    };

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final int SCHEMA_FORMAT_NORMALIZE_ALL_INDEX = 0;

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final int SCHEMA_FORMAT_FLATTEN_INDEX = 1;

    /**
     * @see #SCHEMA_FORMAT_KEY
     */
    public static final int SCHEMA_FORMAT_MIXED_INDEX = 2;

    /**
     * Default value for {@link #SCHEMA_FORMAT_KEY}.
     */
    public static final String SCHEMA_FORMAT_DEFAULT = SCHEMA_FORMAT_MIXED;

    /**
     * Each key is registered together with a short alias after "|", for example
     * "defaultvarcharsize|DFVS", so both spellings name the same property. The two size defaults,
     * "1.5x", are strings checked by SizeValidator rather than plain numbers. The min and max size
     * properties are ranges that run from their *_MIN constant up to Integer.MAX_VALUE. No rule
     * here keeps a minimum below its matching maximum. The threshold is registered without a
     * range, so THRESHOLD_MIN and THRESHOLD_MAX are not applied by this constructor. jsontype and
     * schemaformat are choices limited to JSON_TYPE_VALUES and SCHEMA_FORMAT_VALUES. The *_INDEX
     * constants must stay equal to the positions in those arrays, so reordering an array means
     * updating its indexes too. The defaults are JSON for jsontype and mixed for schemaformat.
     * jsontype and detectBinary are the only definitions that pass true as their first flag; all
     * the others pass false there.
     */
    protected PhoenixRestProperties(String variant) {
        // Localized texts are loaded under this base name, selected by the given variant.
        // Subclasses choose the variant because the constructor is protected.
        super("com.ibm.fluidquery.jdbc.pxrest.PhoenixRESTLocal", variant);

        // default size for a character data type
        getRegistry().addProperty(DEFAULT_VARCHAR_SIZE_KEY + "|DFVS", false, true, false, DEFAULT_VARCHAR_SIZE, new SizeValidator());

        // default size for a binary data type
        getRegistry().addProperty(DEFAULT_BINARY_SIZE_KEY + "|DFBS", false, true, false, DEFAULT_BINARY_SIZE, new SizeValidator());

        // enables extended time zone types
        getRegistry().addProperty(USE_TZ_TYPES_KEY + "|EXTZ", false, true, false, USE_TZ_TYPES, null);

        // percentage threshold used when generating a schema
        getRegistry().addProperty(THRESHOLD_KEY + "|TTH", false, true, false, THRESHOLD, null);

        // data type used for JSON values
        getRegistry().addProperty(JSON_TYPE_KEY + "|JT", true, true, false, JSON_TYPE_DEFAULT, JSON_TYPE_VALUES, null);

        // strategy on how to generate the virtual table schema for any given
        // source
        getRegistry().addProperty(SCHEMA_FORMAT_KEY + "|SFMT", false, true, false, SCHEMA_FORMAT_DEFAULT, SCHEMA_FORMAT_VALUES, null);

        // enables pretty printing of produced results
        getRegistry().addProperty(PRETTY_PRINT_KEY + "|PP", false, true, false, PRETTY_PRINT, null);

        // minimum column size for a character data type
        getRegistry().addProperty(MIN_VARCHAR_SIZE_KEY + "|MNVS", false, true, false, MIN_VARCHAR_SIZE, MIN_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);

        // maximum column size for a character data type
        getRegistry().addProperty(MAX_VARCHAR_SIZE_KEY + "|MXVS", false, true, false, MAX_VARCHAR_SIZE, MAX_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);

        // minimum column size for a binary data type
        getRegistry().addProperty(MIN_BINARY_SIZE_KEY + "|MNBS", false, true, false, MIN_BINARY_SIZE, MIN_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);

        // maximum size for a binary data type
        getRegistry().addProperty(MAX_BINARY_SIZE_KEY + "|MXBS", false, true, false, MAX_BINARY_SIZE, MAX_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);

        // enables the detection of binary data
        getRegistry().addProperty(DETECT_BINARY_KEY + "|DBIN", true, true, false, DETECT_BINARY, null);
    }
}
