package unnamed

/**
 * Reads CSV rows from a character source that gives -1 at the end. Quoted fields may hold commas,
 * line breaks and doubled quotes; blank lines give no row.
 */
object CsvParser {
    @JvmStatic
    fun parse(read: () -> Int): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var started = false
        var c = read()
        while (c >= 0) {
            val ch = c.toChar()
            c = read()
            if (quoted) {
                if (ch != '"') field.append(ch)
                else if (c == '"'.code) { field.append('"'); c = read() }
                else quoted = false
                continue
            }
            when (ch) {
                '"' -> { quoted = true; started = true }
                ',' -> { row.add(field.toString()); field.clear(); started = true }
                '\r' -> {}
                '\n' -> {
                    if (started || field.isNotEmpty()) { row.add(field.toString()); rows.add(row) }
                    row = ArrayList(); field.clear(); started = false
                }
                else -> { field.append(ch); started = true }
            }
        }
        if (started || field.isNotEmpty()) { row.add(field.toString()); rows.add(row) }
        return rows
    }
}
