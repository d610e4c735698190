package app.url

import java.io.File
import java.io.Writer

/** Where SearchPageRenderer writes a page. */
interface PageWriter {
    fun write(text: String)

    fun writeLine(text: String)

    fun close()
}

/** Writes a page into a file (UTF-8), replacing what it held. */
class HomepageFile(path: String) : PageWriter {
    private val out: Writer = File(path).also { it.parentFile?.mkdirs() }.bufferedWriter()

    override fun write(text: String) = out.write(text)

    override fun writeLine(text: String) {
        out.write(text)
        out.write("\n")
    }

    override fun close() = out.close()
}

object HtmlDocument {
    /** The start of an HTML page up to the end of its head. */
    @JvmStatic
    fun build(title: String, headExtra: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
            "<title>$title</title>$headExtra</head>"
}
