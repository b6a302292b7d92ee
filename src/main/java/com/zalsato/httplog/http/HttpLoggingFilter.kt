/*
 * Logs each HTTP request twice: once before the filter chain runs, with the request body, and once
 * after, with status and elapsed time. JSON bodies are read into a cache, and can be masked before
 * logging. The config's startup and teardown hooks bracket the whole exchange with the same
 * request id.
 */
package com.zalsato.httplog.http

import com.fasterxml.jackson.databind.ObjectMapper
import com.zalsato.httplog.http.cache.CachedHttpServletRequest
import com.zalsato.httplog.http.config.HttpLoggingFilterConfig
import com.zalsato.httplog.utils.mask.MaskUtils
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.web.filter.OncePerRequestFilter

class HttpLoggingFilter(
    private val config: HttpLoggingFilterConfig
) : OncePerRequestFilter() {

    @Autowired
    private lateinit var httpLoggerService: HttpLoggerService

    @Autowired
    private lateinit var objectMapper: ObjectMapper

    /**
     * Logs the request before the chain runs and again after it returns or throws, then runs the
     * teardown.
     */
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {

        val appVersion = config.getAppVersion()
        val requestId = config.generateRequestId(request)

        // Start execute request
        config.startup?.invoke(requestId)

        val startTime = System.currentTimeMillis()

        var requestCache = request
        var logRequestBody = request.contentType
        // Only JSON bodies are cached. Reading the original stream here would leave it empty
        // downstream, so the body is read from the wrapper and the wrapper is passed down the
        // chain.
        if (request.contentType != null && request.contentType.startsWith("application/json")) {
            requestCache = CachedHttpServletRequest(request)
            val requestBody = String(requestCache.inputStream.readAllBytes(), Charsets.UTF_8)
            logRequestBody = requestBody

            if (config.enableMask && config.maskConfig.isNotEmpty()) {
                // If parsing or masking fails, a placeholder is logged in place of the raw body,
                // so the unmasked body does not reach the log.
                logRequestBody = try {
                    val maskConfig = config.maskConfig
                    val bodyMap = objectMapper.readTree(requestBody)
                    val maskBody = MaskUtils.maskSensitiveFields(bodyMap, maskConfig)
                    objectMapper.writeValueAsString(maskBody)
                } catch (e: Exception) {
                    e.printStackTrace()
                    "Unknown because mask json failed"
                }
            }
        }

        // The log entry's state lives in httpLoggerService. newHttpLog must run before the setters
        // and print calls that fill and emit it.
        httpLoggerService.newHttpLog(appVersion, requestId, request, response)
        httpLoggerService.setRequestBody(logRequestBody)
        httpLoggerService.print()

        try {
            // Passing requestCache lets downstream code read the body bytes again.
            filterChain.doFilter(requestCache, response)
        } catch (e: Exception) {
            // The container answers an exception that leaves the chain with 500.
            response.status = HttpStatus.INTERNAL_SERVER_ERROR.value()
            throw e
        } finally {
            // This runs whether the chain returns or throws, so the status (500 after an
            // exception), the elapsed time and the teardown are still recorded.
            val timeTaken = System.currentTimeMillis() - startTime
            httpLoggerService.setStatus(response.status)
            httpLoggerService.setTimeTaken(timeTaken)
            // The second print passes hideHttpIncoming = true.
            httpLoggerService.print(PrintLogOption(true))

            // End execute request
            config.teardown?.invoke(requestId)
        }
    }
}
