/*
 * Masks sensitive data by keeping only the last two characters of a phone number and by rebuilding
 * a JSON tree with listed field values replaced. The tree walk recurses through objects and arrays
 * and passes each field name down, so every leaf knows which key it sits under; null results are
 * dropped on the way back up.
 */
package com.zalsato.httplog.utils.mask

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

class MaskUtils {
    companion object {
        /**
         * Asterisks pad the last two characters back to full length, so "0612345678" becomes
         * "********78"; input of two characters or fewer comes back unchanged.
         */
        fun maskPhoneNumber(phoneNumber: String): String {
            val maskCharacter = '*'
            val visibleDigits = 2
            return phoneNumber.takeLast(visibleDigits).padStart(phoneNumber.length, maskCharacter)
        }

        /**
         * New object and array nodes are built rather than editing the input; only leaves are
         * masked, so an object under a listed name is walked, not replaced.
         */
        fun maskSensitiveFields(jsonNode: JsonNode, maskConfig: Map<String, String>, currentFieldName: String? = null): JsonNode {
            val objectMapper = ObjectMapper()

            if (jsonNode.isObject) {
                val objectNode = objectMapper.createObjectNode()
                jsonNode.fields().forEach { (fieldName, fieldVal) ->
                    val processedValue = maskSensitiveFields(fieldVal, maskConfig, fieldName)
                    // Unlisted JSON null fields are dropped here as well, not only emptied
                    // objects.
                    if (!processedValue.isNull) {
                        objectNode.replace(fieldName, processedValue)
                    }
                }
                // An object left without fields becomes a null node, so its parent drops it
                return if (objectNode.size() == 0) {
                    objectMapper.nullNode()
                } else {
                    objectNode
                }
            } else if (jsonNode.isArray) {
                val arrayNode = objectMapper.createArrayNode()
                // Elements take the array's field name, so a listed field's plain values are masked
                jsonNode.elements().forEach { element ->
                    val processedElement = maskSensitiveFields(element, maskConfig, currentFieldName)
                    if (!processedElement.isNull) {
                        arrayNode.add(processedElement)
                    }
                }
                // Unlike an emptied object, an emptied array is not a null node, so its field is
                // kept.
                return if (arrayNode.size() == 0) {
                    objectMapper.createArrayNode()
                } else {
                    arrayNode
                }
            } else {
                // Leaf value: replace it with the configured mask if its field name is listed
                val fieldName = currentFieldName ?: ""
                // A listed JSON null also becomes the mask text, so it survives.
                return if (maskConfig.containsKey(fieldName)) {
                    objectMapper.valueToTree<JsonNode>(maskConfig[fieldName])
                } else {
                    jsonNode
                }
            }
        }
    }
}
