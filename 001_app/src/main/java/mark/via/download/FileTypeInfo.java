/*
 * Holds a named file type with optional arrays of MIME types and extensions; the convenience
 * constructors wrap single values into one-element arrays.
 */
package mark.via.download;

public class FileTypeInfo {
    public String name;
    public String[] mimeTypes;
    public String[] extensions;

    public FileTypeInfo(String name) {
        // The cast picks the array constructor, since plain null arguments would be ambiguous
        // among the three-argument overloads.
        this(name, (String[]) null, null);
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    public String getName() {
        return name;
    }

    /**
     * A null value becomes a null array, not an array holding null.
     */
    public FileTypeInfo(String name, String mimeType, String extension) {
        this(name,
                mimeType != null ? new String[]{mimeType} : null,
                extension != null ? new String[]{extension} : null);
    }

    public FileTypeInfo(String name, String mimeType, String[] extensions) {
        this(name, mimeType != null ? new String[]{mimeType} : null, extensions);
    }

    public FileTypeInfo(String name, String[] mimeTypes, String[] extensions) {
        this.name = name;
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
    }
}
