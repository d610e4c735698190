package app.hosts;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import storage.PasswordEntry;
import unnamed.CsvParser;

/** Password CSV with the columns name,url,username,password[,note]. */
public final class CsvCodec {
    private CsvCodec() {
    }

    public static String toCsvLine(PasswordEntry e) {
        return quote(e.getTitle()) + ',' + quote(e.getUrl()) + ',' + quote(e.getUsername()) + ','
                + quote(e.getPassword()) + ',' + quote(e.getNote());
    }

    /** The header's column count, or 0 when it doesn't start with name,url,username,password. */
    public static int parseHeader(String line) {
        List<String> fields = parse(line);
        if (fields == null || fields.size() < 4) return 0;
        String head = String.join(",", fields.subList(0, 4)).toLowerCase(Locale.ROOT).replace(" ", "");
        return head.equals("name,url,username,password") ? fields.size() : 0;
    }

    /** One record (it may span lines); null when it is blank or has too few columns. */
    public static PasswordEntry parseLine(String record, int columns) {
        List<String> fields = parse(record);
        return fields == null || fields.size() < Math.min(columns, 4) ? null : fromFields(fields);
    }

    /** A parsed row to an entry; null when it has fewer than 4 columns or no url and password. */
    public static PasswordEntry fromFields(List<String> fields) {
        if (fields.size() < 4 || (fields.get(1).isEmpty() && fields.get(3).isEmpty())) return null;
        PasswordEntry e = new PasswordEntry();
        e.setTitle(fields.get(0));
        e.setUrl(fields.get(1));
        e.setUsername(fields.get(2));
        e.setPassword(fields.get(3));
        e.setNote(fields.size() > 4 ? fields.get(4) : "");
        return e;
    }

    private static List<String> parse(String text) {
        if (text == null) return null;
        StringReader reader = new StringReader(text);
        List<List<String>> rows = CsvParser.parse(() -> {
            try {
                return reader.read();
            } catch (java.io.IOException e) {
                return -1;
            }
        });
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String quote(String value) {
        if (value == null) return "";
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
