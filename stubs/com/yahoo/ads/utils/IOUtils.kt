// Stand-in for the SDK core's IOUtils, which is not to be had.
package com.yahoo.ads.utils

import java.io.InputStream
import java.nio.charset.Charset

object IOUtils {
    fun read(stream: InputStream, encoding: String): String =
        stream.use { it.reader(Charset.forName(encoding)).readText() }
}
