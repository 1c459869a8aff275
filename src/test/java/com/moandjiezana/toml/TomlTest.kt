/*
 * Checks that the TOML reader in use is the project's own parser rather than a jar's copy. It also
 * checks that the parser reads inline tables, quoted dotted keys, arrays and booleans, and that it
 * rejects malformed input with IllegalStateException.
 */
package com.moandjiezana.toml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TomlTest {
    @Test
    fun readsInlineTablesAndDottedKeysWithTheProjectsParser() {
        // The project's own TomlParser, Keys and InlineTableValueReader must win over toml4j's copies.
        val ownParser = TomlParser::class.java.protectionDomain.codeSource.location.path
        // A class loaded from a directory rather than a jar comes from the project's build output;
        // the path doubles as the failure message.
        assertFalse(ownParser, ownParser.endsWith(".jar"))

        val toml = Toml().read(
            """
            title = "catalog" # comment
            [server."main.host"]
            owner = { name = "Ana", port = 8080, tags = ["a", "b"], inner = { on = true } }
            """.trimIndent()
        )

        assertEquals("catalog", toml.getString("title"))
        // The quoted segment "main.host" stays a single key, so this path has four parts: server,
        // main.host, owner, name.
        assertEquals("Ana", toml.getString("server.\"main.host\".owner.name"))
        // Integers are read back as Long, hence 8080L rather than 8080.
        assertEquals(8080L, toml.getLong("server.\"main.host\".owner.port"))
        assertEquals(listOf("a", "b"), toml.getList<String>("server.\"main.host\".owner.tags"))
        assertTrue(toml.getBoolean("server.\"main.host\".owner.inner.on"))
    }

    @Test
    fun refusesTextAfterAValueAndAnUnclosedInlineTable() {
        // The first input has a second token after a complete value on one line; the second is an
        // inline table missing its closing brace.
        assertThrows(IllegalStateException::class.java) { Toml().read("a = 1 b") }
        assertThrows(IllegalStateException::class.java) { Toml().read("a = { b = 1") }
    }
}
