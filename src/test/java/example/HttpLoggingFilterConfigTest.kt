/*
 * Starts a separate host whose only bean is a filter built with masking off and its own request id
 * generator, and checks over HTTP that both builder settings take effect. The test posts to a path
 * with no handler, then reads the id back from the reply header and finds the startup line and the
 * unmasked body in the captured output.
 */
package example

import com.zalsato.httplog.http.HttpLoggingFilter
import com.zalsato.httplog.http.config.HttpLoggingFilterConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.context.annotation.Bean

@SpringBootTest(classes = [HttpLoggingFilterConfigTest.Host::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension::class)
class HttpLoggingFilterConfigTest {

    // A host with no handler, whose filter is built with masking off and its own request ids. Not
    // a @Configuration, so the example host's component scan leaves it out.
    @EnableAutoConfiguration
    class Host {
        @Bean
        fun httpLoggingFilter() = HttpLoggingFilter(
            HttpLoggingFilterConfig.Builder()
                .enableMask(false)
                .maskConfig(mapOf("password" to "******"))
                .generateRequestId { "custom-${it.method}" }
                .startup { LoggerFactory.getLogger(Host::class.java).info("startup $it") }
                .build()
        )
    }

    @LocalServerPort
    private var port = 0

    @Test
    fun `the builder's mask switch and request id generator reach the filter`(output: CapturedOutput) {
        val response = send(port, "/any", """{"password":"s3cret"}""", "Content-Type", "application/json", "X-Request-Id", "from-client")

        assertEquals("custom-POST", response.headers().firstValue("X-Request-Id").get())
        assertTrue(output.out.contains("startup custom-POST"))
        // The body appears as an escaped JSON string inside the httpIncoming field, exactly as
        // sent.
        assertTrue(output.out.contains(""""httpIncoming":"{\"password\":\"s3cret\"}""""))
    }
}
