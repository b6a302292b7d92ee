/*
 * Holds one mutable record per request. The logging service fills it in stages, copies it and
 * serializes it to JSON, so every field stays null until its stage sets it.
 */
package com.zalsato.httplog.http

data class HttpLog(
    var clientVersion: String? = null,
    var appVersion: String? = null,
    var httpId: String? = null,
    var httpIPAddress: String? = null,
    var httpUserAgent: String? = null,
    var httpUserId: String? = null,
    var httpUrl: String? = null,
    var httpMethod: String? = null,
    var httpStatus: Int? = null,
    var httpIncoming: String? = null,
    var httpOutgoing: String? = null,
    var httpException: String? = null,
    var timeTakenMs: Long? = null,
)
