/*
 * Keeps one mutable HttpLog per servlet request as a request attribute and prints it as JSON.
 * newHttpLog builds and stores the record. The setters later fill in that same object, and print
 * serializes a copy through the injected ObjectMapper. Every other method finds the record through
 * the current thread's request context, so it does nothing unless it runs on the request's thread
 * after newHttpLog.
 */
package com.zalsato.httplog.http

import com.fasterxml.jackson.databind.ObjectMapper

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder

@Component
class HttpLoggerService() {

    @Autowired
    private lateinit var mapper: ObjectMapper

    private val logger = LoggerFactory.getLogger(HttpLoggerService::class.java)

    /**
     * The key under which newHttpLog stores the record and getHttpLog reads it back.
     */
    private val HTTP_LOG_ATTRIBUTE_NAME = "HTTP_LOG_ATTRIBUTE_NAME"

    fun getHttpLog(): HttpLog? {
        // Returns null when the thread has no bound request or newHttpLog has not yet run for it.
        return RequestContextHolder.getRequestAttributes()?.getAttribute(HTTP_LOG_ATTRIBUTE_NAME, RequestAttributes.SCOPE_REQUEST) as HttpLog?
    }

    fun print(option: PrintLogOption = PrintLogOption()) {
        val httpDetailLog = getHttpLog()
        if (httpDetailLog != null) {
            // The copy lets hideHttpIncoming drop the body from the output without clearing it on
            // the stored record.
            val consoleLog = httpDetailLog.copy(
                httpIncoming = if (option.hideHttpIncoming) null else httpDetailLog.httpIncoming
            )

            // A record whose status was never set is logged at info level.
            if (consoleLog.httpStatus == null) {
                logger.info(mapper.writeValueAsString(consoleLog))
                return
            }

            // Only exactly 500 goes to error level; other 5xx codes such as 503 log at info.
            if (consoleLog.httpStatus != HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                logger.info(mapper.writeValueAsString(consoleLog))
            } else {
                logger.error(mapper.writeValueAsString(consoleLog))
            }
        }
    }

    fun newHttpLog(appVersion: String?, requestId: String, request: HttpServletRequest, response: HttpServletResponse) {

        // Nanosecond clock in base 36, e.g. 1000 becomes "rs"; short, but not guaranteed unique
        // across processes.
        val httpId = System.nanoTime().toString(radix = 36)
        // A proxy-supplied X-Real-IP takes precedence over the socket address.
        val httpIPAddress = request.getHeader(HttpHeadersConstants.X_REAL_IP) ?: request.remoteAddr
        val clientVersion = request.getHeader(HttpHeadersConstants.X_CLIENT_VERSION)
        val httpUserAgent = request.getHeader("User-Agent")
        val httpMethod = request.method
        val httpUrl = request.requestURI

        val httpLog = HttpLog(
            clientVersion = clientVersion,
            appVersion = appVersion,
            httpId = httpId,
            httpIPAddress = httpIPAddress,
            httpUserAgent = httpUserAgent,
            httpMethod = httpMethod,
            httpUrl = httpUrl,
        )

        // Stored on the servlet request, which is what getHttpLog reads back through the
        // request-scoped attributes.
        request.setAttribute(
            HTTP_LOG_ATTRIBUTE_NAME,
            httpLog,
        )

        // Echoes the versions and both ids to the client so a response can be matched to its log
        // line.
        response.setHeader(HttpHeadersConstants.X_CLIENT_VERSION, clientVersion)
        response.setHeader(HttpHeadersConstants.X_APP_VERSION, appVersion)
        response.setHeader(HttpHeadersConstants.X_REQUEST_ID, requestId)
        response.setHeader(HttpHeadersConstants.X_HTTP_ID, httpId)
    }

    fun setRequestBody(body: String?) {
        val httpDetailLog = getHttpLog()
        // A null body leaves any earlier value in place rather than clearing it.
        if (httpDetailLog != null && body != null) {
            try {
                httpDetailLog.httpIncoming = body
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    fun setResponseBody(body: String?) {
        val httpDetailLog = getHttpLog()
        if (httpDetailLog != null && body != null) {
            try {
                httpDetailLog.httpOutgoing = body
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    fun setStatus(status: Int) {
        val httpDetailLog = getHttpLog()
        if (httpDetailLog != null) {
            try {
                httpDetailLog.httpStatus = status
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Stored as timeTakenMs, so callers are expected to pass milliseconds.
     */
    fun setTimeTaken(timeTaken: Long) {
        val httpDetailLog = getHttpLog()
        if (httpDetailLog != null) {
            try {
                httpDetailLog.timeTakenMs = timeTaken
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    fun setException(exception: Exception?) {
        val httpDetailLog = getHttpLog()
        if (httpDetailLog != null) {
            // Stores the full stack trace text, replacing any earlier exception on the record.
            httpDetailLog.httpException = ExceptionUtils.getStackTrace(exception)
        }
    }
}
