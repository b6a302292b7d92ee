/*
 * Runs the example host on a random port, drives it with real HTTP calls, and reads the captured
 * console output to check what HttpLoggingFilter and HttpLoggerService logged. Each test sends a
 * request through send, and logged then uses the X-Request-Id that comes back to pick out that
 * request's lines between its startup and teardown. The checks cover masking, echoed headers,
 * request-id fallback, error-level logging, and the service's behaviour when no request is in
 * progress.
 */
package example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalsato.httplog.http.HttpLoggerService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.test.web.server.LocalServerPort
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/**
 * Sends a request to the host on this port: a POST when there is a body, else a GET.
 */
fun send(port: Int, path: String, body: String?, vararg headers: String): HttpResponse<String> {
    // The headers come as flattened name, value pairs, and headers is called only when there is at
    // least one; with no body the builder's default GET is sent.
    val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
    if (headers.isNotEmpty()) request.headers(*headers)
    if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body))
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
}

/**
 * RANDOM_PORT starts a real server, so the filter runs inside the servlet container, and
 * OutputCaptureExtension gives each test the console text as CapturedOutput.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension::class)
class ExampleApplicationTest {

    @LocalServerPort
    private var port = 0

    @Autowired
    private lateinit var httpLoggerService: HttpLoggerService

    private val mapper = ObjectMapper()

    /**
     * The two service lines logged between the startup and teardown lines of the reply's request id,
     * each as its level and its JSON. The second line may follow the reply, so this waits for it.
     */
    private fun logged(output: CapturedOutput, response: HttpResponse<String>): List<Pair<String, JsonNode>> {
        val requestId = response.headers().firstValue("X-Request-Id").get()
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to five seconds until the teardown line appears; if it never
        // does, the loop stops and the checks below fail rather than hang.
        while ("teardown $requestId" !in output.out && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val lines = output.out.lines()
        val start = lines.indexOfFirst { it.endsWith("startup $requestId") }
        val end = lines.indexOfFirst { it.endsWith("teardown $requestId") }
        // indexOfFirst gives -1 for a missing line, so this single range check fails when either
        // line is absent or when teardown comes before startup.
        assertTrue(start in 0 until end)
        val logs = lines.subList(start, end).filter { "HttpLoggerService" in it }
        assertEquals(2, logs.size)
        // The level is taken from the text of the line and the JSON from its first brace onward,
        // so the JSON has to be the last part of each line.
        return logs.map { (if (" ERROR " in it) "ERROR" else "INFO") to mapper.readTree(it.substring(it.indexOf('{'))) }
    }

    @Test
    fun `logs a JSON request masked when it starts and ends, echoes its headers, and the handler reads the body`(output: CapturedOutput) {
        val body = """{"user":"ann","password":"s3cret","profile":{"password":7,"age":30},"list":[{"password":true}]}"""
        val response = send(
            port, "/echo", body, "Content-Type", "application/json", "X-Client-Version", "2.3",
            "X-Real-IP", "10.0.0.9", "X-Request-Id", "req-1", "User-Agent", "tester"
        )

        assertEquals(200, response.statusCode())
        assertEquals(body, response.body())
        val headers = response.headers()
        assertEquals("1.0.0-example", headers.firstValue("X-App-Version").get())
        assertEquals("2.3", headers.firstValue("X-Client-Version").get())
        assertEquals("req-1", headers.firstValue("X-Request-Id").get())
        val (first, second) = logged(output, response)
        assertEquals("INFO", first.first)
        assertEquals(
            mapOf(
                "clientVersion" to "2.3", "appVersion" to "1.0.0-example", "httpId" to headers.firstValue("X-Http-Id").get(),
                "httpIPAddress" to "10.0.0.9", "httpUserAgent" to "tester", "httpMethod" to "POST", "httpUrl" to "/echo",
                "httpIncoming" to """{"user":"ann","password":"******","profile":{"password":"******","age":30},"list":[{"password":"******"}]}"""
            ),
            first.second.properties().filter { !it.value.isNull }.associate { it.key to it.value.asText() }
        )
        // The end line carries the status and a numeric timing but no body.
        assertEquals(200, second.second["httpStatus"].asInt())
        assertTrue(second.second["timeTakenMs"].isNumber)
        assertTrue(second.second["httpIncoming"].isNull)
    }

    @Test
    fun `a JSON body that is not valid JSON logs a placeholder and still reaches the app`(output: CapturedOutput) {
        val response = send(port, "/echo", """{"password":""", "Content-Type", "application/json")

        // The truncated body still reaches the handler, whose parse fails with 400, while the
        // start line logs a placeholder; with no X-Real-IP the address is the client's own
        // 127.0.0.1.
        assertEquals(400, response.statusCode())
        // Without an X-Request-Id the id is a new UUID.
        UUID.fromString(response.headers().firstValue("X-Request-Id").get())
        val (first, second) = logged(output, response)
        assertEquals("Unknown because mask json failed", first.second["httpIncoming"].asText())
        assertEquals("127.0.0.1", first.second["httpIPAddress"].asText())
        assertEquals(400, second.second["httpStatus"].asInt())
    }

    @Test
    fun `a body that is not JSON logs its content type`(output: CapturedOutput) {
        val response = send(port, "/echo", "password=s3cret", "Content-Type", "text/plain", "X-Request-Id", " ")

        // A blank X-Request-Id is not repeated: the id is a new UUID.
        UUID.fromString(response.headers().firstValue("X-Request-Id").get())
        // For a text/plain body, the start line records the content type in place of the body.
        assertEquals("text/plain", logged(output, response)[0].second["httpIncoming"].asText())
    }

    @Test
    fun `a failing request logs its end at error level with the stack trace`(output: CapturedOutput) {
        val response = send(port, "/fail", null)

        assertEquals(500, response.statusCode())
        // Index 1 is the end line; the handled exception makes it error level, with its stack
        // trace text in httpException.
        val (level, log) = logged(output, response)[1]
        assertEquals("ERROR", level)
        assertEquals(500, log["httpStatus"].asInt())
        assertTrue(log["httpException"].asText().startsWith("java.lang.IllegalStateException: example failure"))

        // An exception that no handler takes still gets its end line, with 500, and the teardown.
        val crash = send(port, "/crash", null)
        assertEquals(500, crash.statusCode())
        assertEquals(500, logged(output, crash)[1].second["httpStatus"].asInt())
    }

    @Test
    fun `the service does nothing off a request's thread`(output: CapturedOutput) {
        // Off a request's thread there is no current log, and print writes nothing the capture
        // could find.
        assertNull(httpLoggerService.getHttpLog())
        httpLoggerService.print()
        assertFalse("HttpLoggerService" in output.out)
    }
}
