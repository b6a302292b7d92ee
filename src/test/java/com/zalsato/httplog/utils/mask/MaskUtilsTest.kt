/*
 * Tests MaskUtils on JSON trees that one Jackson ObjectMapper parses and writes back, with a map
 * from field name to replacement text. The mask helper does the whole round trip, so each expected
 * string is compared with its fields in the order written.
 */
package com.zalsato.httplog.utils.mask

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MaskUtilsTest {

    private val mapper = ObjectMapper()

    private fun mask(json: String) =
        mapper.writeValueAsString(MaskUtils.maskSensitiveFields(mapper.readTree(json), mapOf("pin" to "***", "secret" to "x")))

    @Test
    fun `listed fields are masked at any depth and unlisted ones pass`() {
        // Any value under a listed key becomes its replacement, whatever its type: numbers,
        // booleans and strings alike, and each element of an array under that key, so pin [1,"2"]
        // turns into two "***".
        assertEquals(
            """{"pin":"***","name":"ann","a":{"b":{"secret":"x","n":1},"pin":["***","***"]},"list":[{"pin":"***"},2]}""",
            mask("""{"pin":1234,"name":"ann","a":{"b":{"secret":true,"n":1},"pin":[1,"2"]},"list":[{"pin":"0"},2]}""")
        )
    }

    @Test
    fun `null leaves and emptied objects are dropped while arrays stay arrays`() {
        // empty becomes {} once its only null field is gone, and is then dropped; nested keeps its
        // array but loses the emptied element inside it.
        assertEquals("""{"keep":1,"list":[],"nested":[]}""", mask("""{"gone":null,"keep":1,"empty":{"x":null},"list":[],"nested":[{}]}"""))
    }

    @Test
    fun `a phone number shows only its last two characters`() {
        // Ten characters give eight stars followed by 78, and a two-character input comes back
        // unchanged.
        assertEquals("********78", MaskUtils.maskPhoneNumber("0912345678"))
        assertEquals("12", MaskUtils.maskPhoneNumber("12"))
    }
}
