/*
 * Serves a byte array that has already been read as a servlet input stream, so a request body can
 * be read again. Reads go one byte at a time to an in-memory stream.
 */
package com.zalsato.httplog.http.cache

import jakarta.servlet.ReadListener
import jakarta.servlet.ServletInputStream
import org.slf4j.LoggerFactory
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * A wrapper for the [ServletInputStream] class, that reads from a
 * cached byte array.
 */
class CachedServletInputStream(
    cachedBody: ByteArray?
) : ServletInputStream() {

    private val cachedInputStream: InputStream = ByteArrayInputStream(cachedBody)

    private val logger = LoggerFactory.getLogger(CachedServletInputStream::class.java)

    override fun isFinished(): Boolean {
        return try {
            // The stream is finished once no unread bytes remain, so an empty payload is finished
            // at once.
            cachedInputStream.available() == 0
        } catch (ex: IOException) {
            logger.error(ex.message)
            false
        }
    }

    /**
     * The data is in memory, so reads never have to wait.
     */
    override fun isReady(): Boolean = true

    override fun setReadListener(readListener: ReadListener?) {
        throw UnsupportedOperationException()
    }

    override fun read(): Int = cachedInputStream.read()
}
