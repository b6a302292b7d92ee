package com.zalsato.httplog.http.cache

import jakarta.servlet.ServletInputStream
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper
import org.springframework.util.StreamUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

/**
 * A wrapper for the [HttpServletRequest] class, caching the contents of
 * its InputStream for the duration of the current request.
 */
class CachedHttpServletRequest(
    request: HttpServletRequest
) : HttpServletRequestWrapper(request) {

    /**
     * The whole body is read into memory once, when the wrapper is built, so its size is not
     * bounded here.
     */
    private val cachedPayload = StreamUtils.copyToByteArray(request.inputStream)

    override fun getInputStream(): ServletInputStream {
        // Each call returns a fresh stream starting at byte zero, so the body can be read any
        // number of times.
        return CachedServletInputStream(cachedPayload)
    }

    override fun getReader(): BufferedReader {
        val byteArrayInputStream = ByteArrayInputStream(cachedPayload)
        // Decodes with the platform default charset, not the request's declared encoding.
        return BufferedReader(InputStreamReader(byteArrayInputStream))
    }
}
