package com.ibm.fluidquery.jiraphoenix.api.metadata;

import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.sql.lib.FileStore;

import java.io.File;

/**
 * The schema map: where a connection's schema is kept (the schemamap folder) and, by createmap,
 * whether it is read back from there or written there. NotExist reads "<name>.xml" when it
 * exists and otherwise loads and writes it; ForceNew always loads and writes; No and Session
 * (the default) write nothing.
 */
public class LocalMetadata {
  private final PropertyMap settings;
  private final FileStore fileStore;

  public LocalMetadata(final PropertyMap settings) {
    this.settings = settings;
    final String mode = settings.getSchemaMode();
    final String folder = settings.get("schemamap");
    fileStore = new FileStore(new File(folder == null ? "." : folder),
        "NotExist".equalsIgnoreCase(mode) || "ForceNew".equalsIgnoreCase(mode));
  }

  public PropertyMap getSettings() {
    return settings;
  }

  public FileStore getFileStore() {
    return fileStore;
  }

  /** Gives the schema its tables for the connection, as the mode says. */
  public void load(final BaseAdapter schema, final DataSource ds) {
    schema.loadAndSave(ds);
  }
}
