package top.drararen.blackboxa.security

object CanonicalFields {

    // One line per field: "name:<UTF-8 byte length of value>:value"
    fun serialize(fields: LinkedHashMap<String, Any?>): String {
        require(fields.isNotEmpty()) { "Canonical fields cannot be empty" }
        return fields.entries.joinToString("\n") { (name, raw) ->
            require(name.matches(Regex("^[a-z][a-z0-9_]*$"))) { "Invalid canonical field name" }
            val value = when (raw) {
                null -> "null"
                is Boolean -> raw.toString().lowercase()
                else -> raw.toString()
            }
            // Length counts UTF-8 bytes, not chars ("é" gives 2), so values containing ':' or
            // newlines stay unambiguous.
            val bytes = value.toByteArray(Charsets.UTF_8)
            "$name:${bytes.size}:$value"
        }
    }
}
