/*
 * Holds the hooks, masking settings and request-id strategy for HTTP request logging. Values are
 * set on a mutable Builder, either through its chaining setters or its public vars, and build()
 * passes them to the private constructor. By default masking is on, the mask map is empty, the app
 * version is null, and there are no startup or teardown hooks.
 */
package com.zalsato.httplog.http.config

import jakarta.servlet.http.HttpServletRequest
import java.util.UUID

/**
 * The constructor is private, so instances come only from Builder.build().
 */
class HttpLoggingFilterConfig private constructor(
    val startup: ((correlationId: String) -> Unit)?,
    val enableMask: Boolean,
    val maskConfig: Map<String, String>,
    val getAppVersion: () -> String?,
    val generateRequestId: (request: HttpServletRequest) -> String,
    val teardown: ((correlationId: String) -> Unit)?
) {
    data class Builder(
        var startup: ((correlationId: String) -> Unit)? = null,
        var enableMask: Boolean = true,
        var maskConfig: Map<String, String> = mapOf(),
        var getAppVersion: () -> String? = { null },
        // Reuses a non-blank X-Request-Id header, otherwise a random UUID
        var generateRequestId: (request: HttpServletRequest) -> String = {
            val requestIdHeader = it.getHeader("X-Request-Id")
            if (requestIdHeader != null && requestIdHeader.isNotBlank()) requestIdHeader else UUID.randomUUID().toString()
        },
        var teardown: ((correlationId: String) -> Unit)? = null
    ) {
        // Passing null clears a hook set earlier, because the field is nullable.
        fun startup(startup: ((correlationId: String) -> Unit)?) = apply { this.startup = startup }
        fun enableMask(enableMask: Boolean) = apply { this.enableMask = enableMask }
        fun maskConfig(maskConfig: Map<String, String>) = apply { this.maskConfig = maskConfig }

        // Replaces the default strategy of reusing the header or falling back to a UUID.
        fun generateRequestId(generateRequestId: (request: HttpServletRequest) -> String) =
            apply { this.generateRequestId = generateRequestId }


        fun teardown(teardown: ((correlationId: String) -> Unit)?) = apply { this.teardown = teardown }

        fun getAppVersion(getAppVersion: () -> String?) = apply { this.getAppVersion = getAppVersion }


        // Reads the builder's fields at call time, so reassigning a builder property afterwards
        // leaves an already built config unchanged.
        fun build() =
            HttpLoggingFilterConfig(
                startup,
                enableMask,
                maskConfig,
                getAppVersion,
                generateRequestId,
                teardown
            )
    }
}
