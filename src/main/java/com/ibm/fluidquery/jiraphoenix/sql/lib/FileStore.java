/*
 * Resolves file names inside one folder for the schema map: existence, read, create, rename and
 * delete. The writable flag is only reported, since create does not consult it; callers check
 * isWritable first, as LocalMetadata.load does.
 */
package com.ibm.fluidquery.jiraphoenix.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder that schema files are read from and, when writable, written to.
 */
public class FileStore {
  private final File folder;
  private final boolean writable;

  public FileStore(final File folder, final boolean writable) {
    this.folder = folder;
    this.writable = writable;
  }

  public boolean isWritable() {
    return writable;
  }

  /** Files of a folder can be kept as a ".bak" copy. */
  public boolean supportsBackup() {
    return true;
  }

  public boolean exists(final String file) {
    // Only a regular file counts; a directory of that name does not.
    return new File(folder, file).isFile();
  }

  public InputStream open(final String file) throws IOException {
    return new FileInputStream(new File(folder, file));
  }

  public void delete(final String file) {
    new File(folder, file).delete();
  }

  public void rename(final String from, final String to) {
    new File(folder, from).renameTo(new File(folder, to));
  }

  public OutputStream create(final String file, final boolean append) throws IOException {
    // Makes any missing folders first, so the folder need not exist beforehand.
    folder.mkdirs();
    return new FileOutputStream(new File(folder, file), append);
  }
}
