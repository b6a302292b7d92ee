/*
 * Checks that CachedHttpServletRequest, wrapped around a mock request whose body is seven bytes of
 * JSON, gives the full body again after one stream has been read to its end, both through a new
 * inputStream and through reader.
 */
package com.zalsato.httplog.http.cache

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.mock.web.MockHttpServletRequest

class CachedHttpServletRequestTest {

    @Test
    fun `the body can be read more than once, by stream and by reader`() {
        val request = CachedHttpServletRequest(MockHttpServletRequest().apply { setContent("""{"a":1}""".toByteArray()) })

        val stream = request.inputStream
        // isFinished is false before any read and true once readAllBytes has drained the stream,
        // yet the next inputStream call must still return every byte.
        assertFalse(stream.isFinished)
        assertEquals("""{"a":1}""", String(stream.readAllBytes()))
        assertTrue(stream.isFinished)
        assertEquals("""{"a":1}""", String(request.inputStream.readAllBytes()))
        assertEquals("""{"a":1}""", request.reader.readText())
    }
}
