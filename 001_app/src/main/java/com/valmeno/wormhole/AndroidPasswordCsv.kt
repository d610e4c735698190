/*
 * Parses CSV text by handing the reader's read method to CsvParser.
 */
package com.valmeno.wormhole

import java.io.BufferedReader
import java.io.IOException

import unnamed.CsvParser

object AndroidPasswordCsv {
    @Throws(IOException::class)
    fun read(reader: BufferedReader) = CsvParser.parse(reader::read)
}
