/*
 * The zip stream is created only in begin, so begin must precede addEntry. Each entry takes one
 * file's bytes under the given name. close closes the zip stream if begun, otherwise the raw
 * output.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes files into a zip stream, one entry each. */
public class ZipWriter implements Closeable {
    private final OutputStream output;
    private ZipOutputStream zip;

    public ZipWriter(OutputStream output) {
        this.output = output;
    }

    public void begin() {
        zip = new ZipOutputStream(output);
    }

    public void addEntry(String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        if (zip != null) zip.close();
        else output.close();
    }
}
