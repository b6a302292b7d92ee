/*
 * Boot entry class whose annotation enables auto-configuration and component scanning.
 */
package com.zalsato.httplog

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class HttpLogApplication
