/*
 * Parses JSON text by recursive descent over a single cursor into maps, lists, strings, booleans,
 * null and raw number tokens. The cursor and element count are never reset, so a second read on
 * the same instance fails as incomplete. Objects keep their key order, and failures are thrown
 * through require or error with a short code string.
 */
package ai.nordaza.data

/**
 * Decodificador JSON estricto y acotado.
 *
 * Acepta solo la gramática JSON y rechaza claves duplicadas, datos finales
 * y entradas que superan los límites de tamaño, profundidad y elementos.
 */
internal class OrganizationJsonReader(private val source: String) {
    private var offset = 0
    private var elements = 0

    fun read(): Any? {
        // The length cap is checked before any parsing, which bounds the work per call.
        require(source.length <= 4_194_304) { "organization_json_too_large" }
        val value = value(depth = 0)
        whitespace()
        // Only whitespace may follow the single top-level value, so "1 2" fails here.
        require(offset == source.length) { "organization_json_trailing_data" }
        return value
    }

    private fun value(depth: Int): Any? {
        // Depth counts the enclosing objects and arrays: the 1 in [[1]] is read at depth 2, and
        // any value nested inside more than 32 containers fails.
        require(depth <= 32) { "organization_json_limit" }
        // The count happens before the type is known, so every value counts toward the cap, nested
        // ones included; object keys do not.
        elements++
        require(elements <= 20_000) { "organization_json_limit" }
        whitespace()
        require(offset < source.length) { "organization_json_incomplete" }
        // Any other leading character is treated as a number and left for number() to reject.
        return when (source[offset]) {
            '"' -> string()
            '{' -> obj(depth + 1)
            '[' -> array(depth + 1)
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> number()
        }
    }

    private fun obj(depth: Int): Map<String, Any?> {
        offset++; whitespace(); val output = linkedMapOf<String, Any?>()
        if (consume('}')) return output
        while (true) {
            whitespace()
            require(offset < source.length && source[offset] == '"') { "organization_json_key" }
            val key = string()
            require(!output.containsKey(key)) { "organization_json_duplicate_key" }
            whitespace(); require(consume(':')) { "organization_json_colon" }
            // Member values share the object's depth, because the increment happened when value
            // saw the brace.
            output[key] = value(depth)
            whitespace()
            if (consume('}')) return output
            // After a comma the loop demands another key, so a trailing comma as in {"a":1,}
            // fails.
            require(consume(',')) { "organization_json_object_separator" }
        }
    }

    private fun array(depth: Int): List<Any?> {
        offset++; whitespace(); val output = mutableListOf<Any?>()
        if (consume(']')) return output
        while (true) {
            // A trailing comma as in [1,] reaches value with ']', which falls to number() and
            // fails on the empty token.
            output += value(depth); whitespace()
            if (consume(']')) return output
            require(consume(',')) { "organization_json_array_separator" }
        }
    }

    private fun string(): String {
        require(consume('"')); val output = StringBuilder()
        while (offset < source.length) {
            val character = source[offset++]
            if (character == '"') return output.toString()
            // Raw characters below space must be escaped.
            require(character >= ' ') { "organization_json_control_character" }
            if (character != '\\') { output.append(character); continue }
            require(offset < source.length) { "organization_json_escape" }
            when (val escape = source[offset++]) {
                '"', '\\', '/' -> output.append(escape)
                'b' -> output.append('\b')
                'f' -> output.append('\u000C')
                'n' -> output.append('\n')
                'r' -> output.append('\r')
                't' -> output.append('\t')
                'u' -> {
                    require(offset + 4 <= source.length) { "organization_json_unicode" }
                    val code = source.substring(offset, offset + 4).toIntOrNull(16) ?: error("organization_json_unicode")
                    output.append(code.toChar()); offset += 4
                }
                else -> error("organization_json_escape")
            }
        }
        error("organization_json_string_incomplete")
    }

    private fun literal(text: String, result: Any?): Any? {
        // Only the prefix is checked; in trueX the leftover X later fails as a separator or
        // trailing-data error.
        require(source.startsWith(text, offset)) { "organization_json_literal" }
        offset += text.length; return result
    }

    private fun number(): Any {
        val start = offset
        // The token runs to the next delimiter, so stray characters land in raw and fail the
        // pattern: 12a is rejected whole.
        while (offset < source.length && source[offset] !in ",]}: \n\r\t") offset++
        val raw = source.substring(start, offset)
        // Valida la gramática de número JSON.
        require(Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""").matches(raw)) { "organization_json_number" }
        // The text is kept as written, with no conversion, so large or very precise numbers lose
        // nothing.
        return JsonNumber(raw)
    }

    private fun whitespace() { while (offset < source.length && source[offset] in " \n\r\t") offset++ }
    /**
     * The cursor advances only on a match, so callers can test for optional punctuation.
     */
    private fun consume(character: Char): Boolean = (offset < source.length && source[offset] == character)
        .also { if (it) offset++ }

    /** Número JSON preservado como token léxico. */
    private data class JsonNumber(val raw: String)
}
