/*
 * Packs selected kinds of app data into a zip stream and unpacks such a zip back into the stores.
 * Backup builds a list of BackupPart objects from the bits of targetDataTypes. Each part exports
 * files into a fresh per-call directory under the backup temp directory, and each returned entry
 * is then copied into the zip. Restore extracts the whole zip into a fresh temp directory first.
 * It then runs the four plain parts over that directory, and finally the encrypted part if a
 * password was given and the archive holds pass.enc. A random value saved as info.enc is fed to
 * KeyDerivation on both sides, so the same password yields the same key.
 */
package mark.via.data.backup2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import adblock.FilterStore;
import app.AppFiles;
import app.backup.BackupDirectory;
import app.backup.BackupFile;
import app.backup.BackupProvider;
import app.backup.HistoryExporter;
import app.backup.PasswordBackup;
import app.backup.StorageLocation;
import com.valmeno.support.utils.IoUtils;
import core.util.FileUtils;
import database.HistoryStore;
import logging.Logger;
import prefs.AppPrefs;
import storage.PasswordStore;
import u4.AppDatabase;
import unnamed.Assertions;
import unnamed.BookmarkBackupPart;
import unnamed.ConfigBackupPart;
import unnamed.ContextUtils;
import unnamed.FullBackupPart;
import unnamed.KeyDerivation;
import unnamed.PlaylistBackupPart;
import unnamed.ZipReader;
import unnamed.ZipWriter;

public class ZipBackupManager {
  public final Context context;
  /**
   * Resolved once from AppDirs in the constructor; getTempFile refuses to work when it is null or
   * empty.
   */
  public final String tempDirectory;
  public final AppPrefs config;
  public final HistoryStore history;
  public final AppDatabase database;
  public final FilterStore filterStore;
  public final AppFiles fileStore;
  public final AppFiles mediaStore;
  public final AppDatabase favoritesStore;
  /**
   * Shared by backup and restore so a PasswordBackup built on either side uses the same
   * PasswordStore.
   */
  public final PasswordStore passwordStore;

  /** Stores result of {@link ZipBackupManager#restore(InputStream, String)}. */
  public enum RestoreResult {
    /** The restore operation succeeded. */
    SUCCESS,
    /**
     * The restore operation succeeded, but the encrypted data could not be restored.
     */
    ENCRYPTED_DATA_SKIPPED,
    /** The restore operation failed. */
    FAILED,
  }

  /**
   * Constructs an instance of {@link ZipBackupManager} for backups and restores.
   *
   * @param ctx Application context. Should <b>NOT</b> be null.
   * @param cfg Instance of {@link AppPrefs}. Should <b>NOT</b> be null.
   * @param hs Instance of {@link HistoryStore}. Should <b>NOT</b> be null.
   * @param db Instance of {@link AppDatabase}. Should <b>NOT</b> be null.
   * @param filterStore Instance of {@link FilterStore}. Should <b>NOT</b> be null.
   * @param fs Instance of {@link AppFiles}. Should <b>NOT</b> be null.
   * @param ms Instance of {@link AppFiles}. Should <b>NOT</b> be null.
   * @param favoritesStore Instance of {@link AppDatabase}. Should <b>NOT</b> be null.
   * @param passwordStore Instance of {@link PasswordStore}. Should <b>NOT</b> be null.
   */
  public ZipBackupManager(
      Context ctx,
      AppPrefs cfg,
      HistoryStore hs,
      AppDatabase db,
      FilterStore filterStore,
      AppFiles fs,
      AppFiles ms,
      AppDatabase favoritesStore,
      PasswordStore passwordStore) {
    this.context = ctx;
    this.tempDirectory = FileUtils.getDirPath(ctx, "backup");
    this.config = cfg;
    this.history = hs;
    this.database = db;
    this.filterStore = filterStore;
    this.fileStore = fs;
    this.mediaStore = ms;
    this.favoritesStore = favoritesStore;
    this.passwordStore = passwordStore;
  }

  /**
   * Exports specified {@code targetDataTypes} to a specific {@code outputFile}.
   *
   * @param outputFile output file, may exist. If it exists, this file will be overwritten.
   * @param targetDataTypes specified target data types. Should <b>NOT</b> be empty.
   * @param encryptionPassword password used to encrypt important data. <b>Leave it null if you do
   *     not want to encrypt it</b>.
   * @return {@code true} if backup is successful. Otherwise {@code false}.
   */
  public boolean backupToFile(File outputFile, int targetDataTypes, String encryptionPassword) {
    FileOutputStream fos = null;
    boolean result = false;
    try {
      // FileOutputStream truncates an existing file, so a failed backup still leaves the old file
      // emptied or partly written.
      fos = new FileOutputStream(outputFile);
      result = backupToStream(fos, targetDataTypes, encryptionPassword);
    } catch (Exception e) {
      Logger.error(e);
    } finally {
      // Runs even when backupToStream threw, so the file handle is always released.
      IoUtils.closeQuietly(fos);
    }
    return result;
  }

  /**
   * Exports specified {@code targetDataTypes} to a given {@code output}.
   *
   * @param output target {@link OutputStream}. Should <b>NOT</b> be null.
   * @param targetDataTypes specified target data types. Should <b>NOT</b> be empty.
   * @param encryptionPassword password used to encrypt important data. <b>Leave it null if you do
   *     not want to encrypt it</b>.
   * @return {@code true} if backup is successful. Otherwise {@code false}.
   */
  public boolean backupToStream(OutputStream output, int targetDataTypes, String encryptionPassword) {
    // With no bits set nothing is selected, so the call fails before opening a ZipWriter or
    // creating a temp directory.
    if (targetDataTypes == 0) {
      return false;
    }
    // Stays true unless an exception escapes the outer block or a single entry fails to copy into
    // the zip.
    boolean result = true;
    ZipWriter writer = null;
    String infoText = null;
    File tempFile = null;
    try {
      // A random UUID name gives each call its own directory, which keeps two backups from sharing
      // exported files.
      tempFile = getTempFile(java.util.UUID.randomUUID().toString());
      List<BackupProvider> ps = new ArrayList<>();
      writer = new ZipWriter(output);
      writer.begin();
      // Each bit of targetDataTypes selects one kind of data to back up.
      if ((targetDataTypes & 2) == 2) {
        ps.add(
            new PlaylistBackupPart(this.favoritesStore));
      }
      if ((targetDataTypes & 4) == 4) {
        ps.add(
            new BookmarkBackupPart(this.database, ContextUtils.get(this.context)));
      }
      if ((targetDataTypes & 8) == 8) {
        ps.add(
            new HistoryExporter(this.history));
      }
      // Config is checked after history even though it uses the lowest bit, so the part order is
      // playlist, bookmark, history, config.
      if ((targetDataTypes & 1) == 1) {
        ps.add(
            new ConfigBackupPart(
                context,
                this.config,
                this.database,
                this.filterStore,
                this.fileStore,
                this.mediaStore));
      }
      // Encryption needs both a password and bit 0x20. For example 0x06 with a password adds no
      // encrypted part and writes no info.enc. The inner repeat of the bit test always holds here,
      // so only a null key from deriveKey drops the encrypted part.
      if (encryptionPassword != null
          && (targetDataTypes & 0x20) != 0) {
        // A dashless UUID gives 32 hex characters. It is kept in infoText even if key derivation
        // fails, so info.enc is still written in that case.
        infoText = java.util.UUID.randomUUID().toString().replace("-", "");
        byte[] key = KeyDerivation.deriveKey(encryptionPassword, infoText);
        if ((targetDataTypes & 0x20) == 0x20
            && key != null) {
          ps.add(
              new PasswordBackup(this.passwordStore, key));
        }
      }
      // All four low bits must be set. For example, 0x0F or 0x2F also adds a FullBackupPart, while
      // 0x07 does not.
      if ((targetDataTypes & 0xf) == 0xf) {
        ps.add(
            new FullBackupPart(
                this.config,
                this.database,
                this.mediaStore,
                this.filterStore,
                this.fileStore,
                this.favoritesStore,
                false));
      }
      // When no part was selected (for example 0x20 with a null password), the zip is begun and
      // closed with no entries, and the method still returns true.
      if (!ps.isEmpty()) {
        List<BackupFile> fs = new ArrayList<>();
        StorageLocation fm = new BackupDirectory(tempFile);
        if (infoText != null) {
          // info.enc is added before any part's entries, so it comes first in the archive. If
          // writing it fails, the backup carries on without it.
          File f = fm.resolve("info.enc");
          if (f != null && writeXorText(infoText, f)) {
            fs.add(new BackupFile(f));
          }
        }
        for (BackupProvider p : ps) {
          fs.addAll(p.export(fm));
        }
        if (!fs.isEmpty()) {
          for (BackupFile e : fs) {
            try {
              // Entries are added one by one, so a failing entry is logged and skipped, the rest
              // are still written, and the backup is reported as failed.
              writer.addEntry(e.getName(), e.getFile());
            } catch (Exception e2) {
              result = false;
              Logger.error(e2);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception before or during part export marks the whole backup as failed; the writer is
      // still closed in finally.
      result = false;
      Logger.error(e);
    } finally {
      IoUtils.closeQuietly(writer);
      if (tempFile != null) {
        FileUtils.delete(tempFile);
      }
    }
    return result;
  }

  /**
   * Restores various data from {@code inputStream}.
   *
   * @param inputStream input stream with backup file. Should <b>NOT</b> be null.
   * @param decryptionPassword password used to decrypt important data. <b>Leave it null if the data
   *     was not encrypted</b>.
   * @return a {@link RestoreResult} value. Should <b>NOT</b> be null.
   */
  public RestoreResult restore(InputStream inputStream, String decryptionPassword) {
    ZipReader reader = null;
    File tempFile = null;
    boolean encryptedDataSkipped = false;
    RestoreResult result = RestoreResult.SUCCESS;
    try {
      tempFile = getTempFile(java.util.UUID.randomUUID().toString());
      reader = new ZipReader(inputStream);
      reader.extractTo(tempFile);
      // All four plain parts are always tried, whatever the archive holds; each part decides from
      // the extracted files what it can restore.
      List<BackupProvider> ps = new ArrayList<>();
      ps.add(
          new PlaylistBackupPart(this.favoritesStore));
      ps.add(
          new BookmarkBackupPart(this.database, ContextUtils.get(this.context)));
      ps.add(
          new HistoryExporter(this.history));
      ps.add(
          new ConfigBackupPart(
              context,
              this.config,
              this.database,
              this.filterStore,
              this.fileStore,
              this.mediaStore));
      StorageLocation fm = new BackupDirectory(tempFile);
      for (BackupProvider p : ps) {
        p.restore(fm, 0);
      }
      // pass.enc marks an archive with encrypted data. With no password, or no such file, this
      // step is skipped and the result stays SUCCESS.
      File enc = fm.resolve("pass.enc");
      if (decryptionPassword != null && enc != null && enc.exists()) {
        File info = fm.resolve("info.enc");
        // The key must be derived from the same info.enc text that backup wrote, or decryption
        // will not match.
        byte[] key = KeyDerivation.deriveKey(decryptionPassword, readXorText(info));
        if (key != null) {
          PasswordBackup p = new PasswordBackup(this.passwordStore, key);
          if (!p.restoreEncrypted(fm)) {
            encryptedDataSkipped = true;
          }
        } else {
          // A password was given but no key could be derived, so the restore is reported as
          // FAILED.
          result = RestoreResult.FAILED;
        }
      }
    } catch (IOException e) {
      result = RestoreResult.FAILED;
      Logger.error(e);
    } finally {
      IoUtils.closeQuietly(reader);
      if (tempFile != null) {
        FileUtils.delete(tempFile);
      }
    }
    // A skipped encrypted part overrides any other result, FAILED included.
    if (encryptedDataSkipped) {
      return RestoreResult.ENCRYPTED_DATA_SKIPPED;
    } else {
      return result;
    }
  }

  /**
   * Writes XOR encoded {@code text} to a given {@code inputFile}.
   *
   * @param text source text, should <b>NOT</b> be null.
   * @param inputFile output file, should <b>NOT</b> be null.
   * @return returns {@code true} if XOR file was successfully written, {@code false} otherwise.
   */
  public final boolean writeXorText(String text, File inputFile) {
    try (FileOutputStream fos = new FileOutputStream(inputFile)) {
      byte[] key = new byte[] {0, 0, 0, 0};
      byte[] buffer = text.getBytes(StandardCharsets.UTF_8);
      // The key repeats every four bytes, so byte i is combined with key[i % 4]; for example, byte
      // 6 uses key[2].
      for (int i = 0; i < buffer.length; i++) {
        buffer[i] ^= key[i % key.length];
      }
      fos.write(buffer);
      return true;
    } catch (IOException e) {
      Logger.error(e);
    }
    return false;
  }

  /**
   * Reads XOR encoded {@code text} from a given {@code inputFile}.
   *
   * @param inputFile source file encoded with XOR. Should <b>NOT</b> be null.
   * @return a {@link String} object, or {@code null} if there is an error
   */
  public final String readXorText(File inputFile) {
    try (FileInputStream fis = new FileInputStream(inputFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      int bytesRead;
      byte[] key = new byte[] {0, 0, 0, 0};
      byte[] buffer = new byte[128];
      // keyIndex keeps counting across 128-byte reads, so positions match writeXorText. For
      // example, byte 130 is i = 2 in the second chunk but uses key[130 % 4] = key[2], as on the
      // write side.
      int keyIndex = 0;
      while ((bytesRead = fis.read(buffer)) != -1) {
        for (int i = 0; i < bytesRead; i++) {
          buffer[i] ^= key[keyIndex % key.length];
          keyIndex++;
        }
        baos.write(buffer, 0, bytesRead);
      }
      // The decoded bytes are read as UTF-8, matching the encoding used in writeXorText.
      return baos.toString("UTF-8");
    } catch (IOException e) {
      Logger.error(e);
    }
    return null;
  }

  public final File getTempFile(String name) throws IOException {
    // With no usable temp directory, the problem is reported through Assertions.fail and the
    // method returns null.
    if (tempDirectory == null || tempDirectory.isEmpty()) {
      Assertions.fail("tempDirectory == null || tempDirectory.isEmpty()");
      return null;
    }
    File tempFile = new File(tempDirectory, name);
    // A plain file with the same name is deleted so a directory can take its place; if it cannot
    // be removed, the call fails.
    if (tempFile.isFile() && !tempFile.delete()) {
      throw new IOException("Cannot delete file " + tempFile.getAbsolutePath());
    }
    // An existing directory is reused as it is, without being emptied; otherwise the directories
    // are created and a failure throws.
    if (tempFile.exists() || tempFile.mkdirs()) {
      return tempFile;
    } else {
      throw new IOException("Cannot make directories for " + tempFile.getAbsolutePath());
    }
  }
}
