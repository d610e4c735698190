/*
 * Wraps the stream in a ZipInputStream. extractTo walks the entries in stream order, making
 * directories or copying each file's bytes straight from the stream. Closing closes the zip
 * stream.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip stream into a directory; entries that would land outside it are refused. */
public class ZipReader implements Closeable {
    private final ZipInputStream zip;

    public ZipReader(InputStream input) {
        zip = new ZipInputStream(input);
    }

    public void extractTo(File dir) throws IOException {
        // The trailing separator keeps a sibling from passing the prefix test. With root /d/x/,
        // the entry ../x2/a resolves to /d/x2/a and is refused.
        String root = dir.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File out = new File(dir, entry.getName());
            if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Bad entry " + entry.getName());
            if (entry.isDirectory()) {
                out.mkdirs();
            } else {
                out.getParentFile().mkdirs();
                // Copies the current entry up to its end and overwrites any existing file.
                Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
