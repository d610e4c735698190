/*
 * Tracks image downloads in memory. pendingImages holds one PendingImage per key, which gathers
 * request flags and allows a single claim. cachedFiles maps keys to finished files that stay valid
 * for 24 hours. writeImageFile writes through a .part temporary and then renames it, so a cache
 * file only appears once it is fully written and non-empty.
 */
package mark.via.browser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public final class ImageCache {
  public interface ImageFileWriter {
    void write(File destination);
  }

  public final Map<String, PendingImage> pendingImages = new HashMap<>();
  public final Map<String, FileEntry> cachedFiles = new HashMap<>();

  public static File writeImageFile(
    File cacheDir,
    String extension,
    ImageFileWriter writer
  ) throws IOException {
    // The second isDirectory check accepts a directory that exists even though mkdirs returned
    // false. Otherwise the method returns null instead of throwing.
    if (!cacheDir.isDirectory() && !cacheDir.mkdirs() && !cacheDir.isDirectory()) {
      Logger.log("Cannot create image cache directory");
      return null;
    }
    String suffix = extension != null && !extension.isEmpty() ? "." + extension : "";
    // With extension "png", a temporary such as image-123.png.part is created, and the destination
    // becomes image-123.png by stripping ".part".
    File pending = File.createTempFile("image-", suffix + ".part", cacheDir);
    File destination = new File(cacheDir, pending.getName().substring(
      0,
      pending.getName().length() - ".part".length()
    ));
    try {
      writer.write(pending);
      if (!pending.isFile() || !pending.canRead() || pending.length() == 0) {
        throw new IOException("Empty or unreadable image");
      }
      if (!pending.renameTo(destination)) {
        throw new IOException("Cannot publish image cache file");
      }
      return destination;
    } finally {
      // After a successful rename the part file no longer exists, so this delete only runs when
      // writing, validation or the rename failed.
      if (pending.exists()) {
        pending.delete();
      }
    }
  }

  public void putFile(String key, File file) {
    cachedFiles.put(key, new FileEntry(file));
  }

  public void clearPending() {
    pendingImages.clear();
  }

  /**
   * Removes the pending entry and returns its flags, or 0 when no entry exists.
   */
  public int takeFlags(String key) {
    PendingImage pending = pendingImages.remove(key);
    return pending == null ? 0 : pending.flags;
  }

  public File getCachedFile(String key) {
    FileEntry entry = cachedFiles.get(key);
    if (entry == null) {
      return null;
    }
    // The entry is dropped and null returned if the file is gone, unreadable or empty, if its size
    // differs from the size recorded when it was cached, or if it is 24 hours (86,400,000 ms) old
    // or more.
    if (!entry.file.isFile() || !entry.file.canRead() || entry.length <= 0 ||
      entry.file.length() != entry.length ||
      System.currentTimeMillis() - entry.createdAt >= 24L * 60 * 60 * 1000
    ) {
      cachedFiles.remove(key);
      return null;
    }
    return entry.file;
  }

  public int getFlags(String key) {
    PendingImage pending = pendingImages.get(key);
    return pending == null ? 0 : pending.flags;
  }

  /**
   * Only the first request for a key gets a new PendingImage; later requests OR their flags in and
   * get null. Example: requests with flags 1 then 2 leave flags at 3, and the second caller gets
   * null.
   */
  public PendingImage requestEntry(String key, int flags) {
    PendingImage pending = pendingImages.get(key);
    if (pending != null) {
      pending.flags |= flags;
      return null;
    }

    pending = new PendingImage();
    pending.flags = flags;
    pendingImages.put(key, pending);
    return pending;
  }

  public PendingImage claimPending(String key) {
    PendingImage pending = pendingImages.get(key);
    // The first caller claims the entry; later calls get null until the entry is removed.
    if (pending == null || pending.claimed) {
      return null;
    }
    pending.claimed = true;
    return pending;
  }

  public static final class PendingImage {
    public int flags;
    public boolean claimed;
    public String url;
    public String userAgent;
  }

  public static final class FileEntry {
    public final File file;
    public final long length;
    /**
     * Creation time and length are captured at construction and checked later by getCachedFile.
     */
    public final long createdAt = System.currentTimeMillis();

    public FileEntry(File file) {
      this.file = file;
      this.length = file.length();
    }
  }
}
