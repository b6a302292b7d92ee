/*
 * Registers every component under the package prefix, including the request logging service.
 */
package com.zalsato.httplog.autoconfigure

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

@Configuration
@ComponentScan(value = ["com.zalsato.httplog"])
class HttpLogAutoConfiguration {
}
