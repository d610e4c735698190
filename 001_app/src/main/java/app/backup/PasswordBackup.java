/*
 * Backs up the password store as an encrypted file. Entries are written to a plaintext pass.csv,
 * encrypted with the key into pass.enc, and the CSV is deleted. Restore reverses this: it decrypts
 * pass.enc back into pass.csv, joins multi-line quoted records, imports the parsed entries and
 * deletes the CSV again. Write failures during export throw IllegalStateException, as does any
 * restore failure, but a missing pass.enc counts as success.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.hosts.CsvCodec;
import app.util.CipherFiles;
import logging.Logger;
import storage.PasswordEntry;
import storage.PasswordStore;

public class PasswordBackup implements BackupProvider {
    public final PasswordStore passwordStore;
    public final byte[] key;

    public PasswordBackup(PasswordStore store, byte[] key) {
        // Rejecting a null or zero-length key here means both encrypt and decrypt always receive a
        // non-empty key.
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("key cannot be empty");
        }
        passwordStore = store;
        this.key = key;
    }

    @Override
    public List<BackupFile> export(StorageLocation storage) {
        final var csvFile = storage.resolve("pass.csv");
        final var encryptedFile = storage.resolve("pass.enc");
        if (csvFile == null || encryptedFile == null) return Collections.emptyList();
        final var source = passwordStore.getAll();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile)));
            // Restore reads this first line as the header and stops without importing if it yields
            // zero columns.
            writer.append("name,url,username,password,note\n");
            for (var entry : source) {
                final var line = CsvCodec.toCsvLine(entry);
                if (line != null) {
                    writer.append(line);
                }
                // The newline is written even when an entry yields no CSV line, leaving an empty
                // row for it.
                writer.append('\n');
            }
        } catch (Exception e) {
            Logger.error(e);
            // The writer is closed before the delete so the partly written plaintext file can be
            // removed before the exception propagates.
            com.valmeno.support.utils.IoUtils.closeQuietly(writer);
            if (!csvFile.delete()) {
                Logger.warn("Watch out");
            }
            throw new IllegalStateException("Failed to back up passwords", e);
        } finally {
            com.valmeno.support.utils.IoUtils.closeQuietly(writer);
        }
        final var result = new ArrayList<BackupFile>();
        // If encryption fails the result stays empty, but the plaintext CSV is still deleted
        // below.
        if (CipherFiles.encrypt(key, csvFile, encryptedFile)) {
            result.add(new BackupFile(encryptedFile));
        }
        if (!csvFile.delete()) {
            Logger.warn("Watch out");
        }
        return result;
    }

    @Override
    public void restore(StorageLocation storage, int strategy) {
        try {
            if (!restoreEncrypted(storage)) {
                throw new IllegalStateException("Failed to restore passwords");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to restore passwords", e);
        }
    }

    public boolean restoreEncrypted(StorageLocation storage) throws IOException {
        final var csvFile = storage.resolve("pass.csv");
        final var encryptedFile = storage.resolve("pass.enc");
        // A location without both files, or without an existing pass.enc, is treated as nothing to
        // restore and reported as success.
        if (csvFile == null || encryptedFile == null || !encryptedFile.exists()) {
            return true;
        }
        if (!CipherFiles.decrypt(key, encryptedFile, csvFile)) {
            // Failed decryption removes any partly written CSV and returns false, which restore
            // turns into an IllegalStateException.
            if (csvFile.exists() && !csvFile.delete()) {
                Logger.warn("Watch out");
            }
            return false;
        }
        try (final var reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)))) {
            final var source = new ArrayList<PasswordEntry>();
            String line;
            final var columns = CsvCodec.parseHeader(reader.readLine());
            if (columns == 0) {
                return true;
            }
            // squote counts quote characters over all lines of the current record, and an odd
            // count means a quoted field contains a newline. Example: the line a,"b has one quote,
            // so the next line c",d is appended after a newline, the count becomes two, and the
            // joined record is parsed.
            var squote = 0;
            var buffer = new StringBuilder();
            var multi = false;
            while ((line = reader.readLine()) != null) {
                if (multi) {
                    buffer.append("\n").append(line);
                } else {
                    buffer.setLength(0);
                    buffer.append(line);
                    squote = 0;
                }
                final var len = line.length();
                var ch = 0;
                while (ch < len) {
                    if (line.charAt(ch) == '"') {
                        squote++;
                    }
                    ch++;
                }
                // a record continues on the next line while its quotes are unbalanced
                multi = squote % 2 != 0;
                if (multi) {
                    continue;
                }

                final var e = CsvCodec.parseLine(buffer.toString(), columns);
                // A null result from parseLine is skipped and not imported.
                if (e != null) {
                    source.add(e);
                }
            }
            // Import runs only when records were found; a false return becomes an IOException and
            // then an IllegalStateException in restore.
            if (!source.isEmpty() && !passwordStore.importEntries(source)) {
                throw new IOException("Failed to save restored passwords");
            }
            return true;
        } catch (RuntimeException e) {
            throw new IOException("Failed to restore passwords", e);
        } finally {
            // The decrypted plaintext is deleted on every exit from the reading block, including
            // the early return for a zero-column header.
            if (!csvFile.delete()) {
                Logger.warn("Watch out");
            }
        }
    }
}
