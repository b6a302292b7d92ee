/*
 * Holds options for printing a log entry; hideHttpIncoming defaults to false.
 */
package com.zalsato.httplog.http

data class PrintLogOption(

    val hideHttpIncoming: Boolean = false
)
