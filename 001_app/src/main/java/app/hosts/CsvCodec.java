package app.hosts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import storage.PasswordEntry;

/**
 * Password CSV rows: name,url,username,password,note. Fields holding a comma, quote or line break
 * are quoted, with quotes doubled.
 */
public final class CsvCodec {
    private CsvCodec() {
    }

    public static String toCsvLine(PasswordEntry entry) {
        return quote(entry.getHost()) + "," + quote(entry.getUrl()) + "," + quote(entry.getUsername()) + ","
                + quote(entry.getPassword()) + ",";
    }

    /**
     * The number of columns of a header line; 0 for none.
     */
    public static int countColumns(String header) {
        return header == null || header.trim().isEmpty() ? 0 : split(header).size();
    }

    /**
     * An entry from one record, or null when it has fewer than the url, username and password
     * columns or no URL.
     */
    public static PasswordEntry parseEntry(String record, int columns) {
        List<String> fields = split(record);
        if (columns < 4 || fields.size() < 4 || fields.get(1).isEmpty()) {
            return null;
        }
        var entry = new PasswordEntry();
        entry.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        entry.setUrl(fields.get(1));
        entry.setHost(android.net.Uri.parse(fields.get(1)).getHost());
        entry.setUsername(fields.get(2));
        entry.setPassword(fields.get(3));
        entry.setCreateTime(System.currentTimeMillis());
        entry.setAccessTime(entry.getCreateTime());
        return entry;
    }

    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        var field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
