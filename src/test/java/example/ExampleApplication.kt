/*
 * Example host app: puts the library on its classpath, gets HttpLoggerService through the library's
 * auto-configuration and declares one HttpLoggingFilter bean. Started by the README's command.
 */
package example

import com.fasterxml.jackson.databind.JsonNode
import com.zalsato.httplog.http.HttpLoggerService
import com.zalsato.httplog.http.HttpLoggingFilter
import com.zalsato.httplog.http.config.HttpLoggingFilterConfig
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@SpringBootApplication
class ExampleApplication {

    private val logger = LoggerFactory.getLogger(ExampleApplication::class.java)

    /**
     * The filter replaces any password value with ******, reports 1.0.0-example as the app
     * version, and logs startup and teardown lines with what it passes in; ExampleApplicationTest
     * finds a request's log lines by matching these texts against the request id.
     */
    @Bean
    fun httpLoggingFilter() = HttpLoggingFilter(
        HttpLoggingFilterConfig.Builder()
            .maskConfig(mapOf("password" to "******"))
            .getAppVersion { "1.0.0-example" }
            .startup { logger.info("startup $it") }
            .teardown { logger.info("teardown $it") }
            .build()
    )
}

@RestController
class ExampleController(private val httpLoggerService: HttpLoggerService) {

    @PostMapping("/echo")
    fun echo(@RequestBody body: JsonNode) = body

    @GetMapping("/fail")
    fun fail(): String = throw IllegalStateException("example failure")

    // No handler takes this one, so it leaves the filter chain.
    @GetMapping("/crash")
    fun crash(): String = throw UnsupportedOperationException("example crash")

    /**
     * Takes only IllegalStateException, as thrown by fail, and passes it to the service before
     * replying 500, so the request's end line is logged at error level with that exception.
     */
    @ExceptionHandler(IllegalStateException::class)
    fun handle(e: IllegalStateException): ResponseEntity<String> {
        httpLoggerService.setException(e)
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("failed")
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
