/*
 * Header names that the logging service reads from requests and writes onto responses.
 */
package com.zalsato.httplog.http

object HttpHeadersConstants {
    const val X_REAL_IP: String = "X-Real-IP"
    const val X_CLIENT_VERSION: String = "X-Client-Version"
    const val X_APP_VERSION: String = "X-App-Version"
    const val X_REQUEST_ID: String = "X-Request-Id"
    const val X_HTTP_ID: String = "X-Http-Id"
}
