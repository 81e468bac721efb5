/*
 * Turns organization, profile, node and puesto domain values into JSON request bodies by joining
 * strings, and reads JSON responses back by scanning the raw text for top-level keys. Each parser
 * first checks the object's exact key set through objectKeys, which uses the full
 * OrganizationJsonReader, then pulls each field with rawValue, which finds the key at depth one
 * and cuts out its string, array or literal text. Writers that add a field take a finished object,
 * drop its closing brace and append the new member, so they rely on the base writer ending in "}".
 * Arrays of objects are split into separate object texts by arrayObjects, and each is then parsed
 * on its own.
 */
package ai.nordaza.data

import ai.nordaza.domain.Organization
import ai.nordaza.domain.OrganizationId
import ai.nordaza.domain.OrganizationProfile
import ai.nordaza.domain.OrganizationalNode
import ai.nordaza.domain.OrganizationalNodeId
import ai.nordaza.domain.OrganizationalNodeType
import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro
import ai.nordaza.domain.PuestoMaestroEstado
import java.util.UUID

object JsonWire {
    private val keyPattern = Regex(""""((?:\\.|[^"\\])*)"\s*:""")

    /**
     * The whole text is parsed here, so malformed JSON fails before any field is cut out, and a
     * top-level array or scalar fails with json_object_expected. Returning a set lets callers
     * compare key sets without regard to order.
     */
    fun objectKeys(json: String): Set<String> {
        val parsed = OrganizationJsonReader(json).read()
        require(parsed is Map<*, *>) { "json_object_expected" }
        return parsed.keys.map { key -> key as String }.toSortedSet()
    }

    /**
     * The three required strings are always quoted, while the nullable fields are written as a
     * JSON null. The node id lists become arrays of their value strings.
     */
    fun profile(value: OrganizationProfile): String = "{" +
        "\"organizationName\":${string(value.organizationName)}," +
        "\"primaryActivity\":${string(value.primaryActivity)}," +
        "\"shortDescription\":${string(value.shortDescription)}," +
        "\"generalPurpose\":${nullable(value.generalPurpose)}," +
        "\"businessUnitIds\":${array(value.businessUnitIds.map(OrganizationalNodeId::value))}," +
        "\"branchLocationIds\":${array(value.branchLocationIds.map(OrganizationalNodeId::value))}," +
        "\"approximateSize\":${nullable(value.approximateSize)}," +
        "\"countryOrTerritory\":${nullable(value.countryOrTerritory)}" +
        "}"

    /**
     * For example, a profile ending in "countryOrTerritory":null} loses its final brace and
     * becomes "countryOrTerritory":null,"countries":["ES"]}.
     */
    fun profileConPaises(value: PerfilOrganizacionConPaises): String =
        profile(value.perfil).dropLast(1) + ",\"countries\":${array(value.paises)}}"

    fun nodeRequest(value: OrganizationalNode): String =
        "{\"type\":${string(value.type.name)},\"name\":${string(value.name)}}"

    fun puestoMaestroRequest(value: PuestoMaestro): String =
        "{\"nombre\":${string(value.nombre)}}"

    /**
     * Unlike profile, only five fields are written here, and a missing purpose or country is sent
     * as an empty string rather than null.
     */
    fun inicioOrganizacion(requestId: String, value: OrganizationProfile): String =
        "{" +
        "\"requestId\":${string(requestId)}," +
        "\"organizationName\":${string(value.organizationName)}," +
        "\"generalPurpose\":${string(value.generalPurpose ?: "")}," +
        "\"primaryActivity\":${string(value.primaryActivity)}," +
        "\"countryOrTerritory\":${string(value.countryOrTerritory ?: "")}" +
        "}"

    fun inicioOrganizacion(requestId: String, value: PerfilOrganizacionConPaises): String =
        inicioOrganizacion(requestId, value.perfil).dropLast(1) + ",\"countries\":${array(value.paises)}}"

    /**
     * A null target activity gives exactly the two-argument body. Any other value must be
     * non-blank and at most 4000 characters, or require throws IllegalArgumentException.
     */
    fun inicioOrganizacion(
        requestId: String,
        value: PerfilOrganizacionConPaises,
        actividadObjetivo: String?
    ): String {
        if (actividadObjetivo == null) {
            return inicioOrganizacion(requestId, value)
        }
        require(actividadObjetivo.isNotBlank() && actividadObjetivo.length <= 4000)
        return inicioOrganizacion(requestId, value).dropLast(1) +
            ",\"actividadObjetivo\":${string(actividadObjetivo)}}"
    }

    fun parseInicioOrganizacion(json: String): Organization {
        val keys = objectKeys(json)
        // Any extra or missing key rejects the response.
        require(keys == setOf("organizacionId", "nombre")) { "inicio_contract_keys" }
        val organizationId = requiredString(json, "organizacionId")
        // The result is discarded, so the call only checks that the id is UUID text; it throws
        // IllegalArgumentException if it is not.
        UUID.fromString(organizationId)
        val name = requiredString(json, "nombre")
        require(name.isNotBlank()) { "inicio_name_blank" }
        return Organization(OrganizationId(organizationId), name)
    }

    /**
     * runCatching turns every failure into null: a missing key, a null value or a non-string
     * value.
     */
    fun inicioCause(json: String): String? =
        runCatching { requiredString(json, "cause") }.getOrNull()

    fun parseProfile(json: String): OrganizationProfile {
        val keys = objectKeys(json)
        // The profile key set is accepted either with or without the extra "countries" key.
        require(
            keys == HttpOperationsRepository.PROFILE_KEYS ||
                keys == HttpOperationsRepository.PROFILE_KEYS + "countries"
        ) { "profile_contract_keys" }
        // Required strings sent as null become "" here, while generalPurpose, approximateSize and
        // countryOrTerritory stay null.
        return OrganizationProfile(
            organizationName = requiredStringOrEmpty(json, "organizationName"),
            primaryActivity = requiredStringOrEmpty(json, "primaryActivity"),
            shortDescription = requiredStringOrEmpty(json, "shortDescription"),
            generalPurpose = nullableString(json, "generalPurpose"),
            businessUnitIds = stringArray(json, "businessUnitIds").map(::OrganizationalNodeId),
            branchLocationIds = stringArray(json, "branchLocationIds").map(::OrganizationalNodeId),
            approximateSize = nullableString(json, "approximateSize"),
            countryOrTerritory = nullableString(json, "countryOrTerritory")
        )
    }

    fun parseProfileConPaises(json: String): PerfilOrganizacionConPaises {
        val perfil = parseProfile(json)
        // An absent or empty countries list falls back to the single country. For example, [] with
        // countryOrTerritory "AR" gives ["AR"], and a null or blank country gives an empty list.
        val paises = if (objectKeys(json).contains("countries")) {
            stringArray(json, "countries")
        } else {
            emptyList()
        }.ifEmpty { listOfNotNull(perfil.countryOrTerritory?.takeIf(String::isNotBlank)) }
        return PerfilOrganizacionConPaises(perfil, paises)
    }

    fun parseNode(json: String): OrganizationalNode {
        require(objectKeys(json) == HttpOperationsRepository.NODE_KEYS) { "node_contract_keys" }
        // valueOf throws IllegalArgumentException for a type name that is not an
        // OrganizationalNodeType constant.
        return OrganizationalNode(
            OrganizationalNodeId(requiredString(json, "id")),
            OrganizationId(requiredString(json, "organizationId")),
            OrganizationalNodeType.valueOf(requiredString(json, "type")),
            requiredString(json, "name")
        )
    }

    fun parseNodes(json: String): List<OrganizationalNode> =
        arrayObjects(json).map(::parseNode)

    fun parsePuestoMaestro(json: String): PuestoMaestro {
        require(objectKeys(json) == HttpOperationsRepository.PUESTO_MAESTRO_KEYS) {
            "puesto_master_contract_keys"
        }
        return PuestoMaestro(
            PuestoId(requiredString(json, "puestoId")),
            OrganizationId(requiredString(json, "organizacionId")),
            requiredString(json, "nombre"),
            PuestoMaestroEstado.valueOf(requiredString(json, "estado"))
        )
    }

    fun parsePuestosMaestros(json: String): List<PuestoMaestro> =
        arrayObjects(json).map(::parsePuestoMaestro)

    /**
     * Each top-level object in the array is collected as its own substring, and text between
     * objects is ignored. Depth counts only braces, so brackets nested inside an object do not
     * change it. For example, [{"a":{"b":1}},{"c":2}] yields {"a":{"b":1}} and {"c":2}.
     */
    fun arrayObjects(json: String): List<String> {
        val value = json.trim()
        require(value.startsWith('[') && value.endsWith(']')) { "json_array_expected" }
        val result = mutableListOf<String>()
        var start = -1
        var depth = 0
        var quoted = false
        var escaped = false
        for (index in value.indices) {
            val character = value[index]
            when {
                // A backslash escapes only inside a string. The next character is then skipped, so
                // \" does not close the string.
                escaped -> escaped = false
                character == '\\' && quoted -> escaped = true
                character == '"' -> quoted = !quoted
                !quoted && character == '{' -> {
                    if (depth == 0) start = index
                    depth += 1
                }
                !quoted && character == '}' -> {
                    depth -= 1
                    if (depth == 0) result += value.substring(start, index + 1)
                }
            }
        }
        // An unterminated string or unbalanced braces rejects the whole array.
        require(!quoted && depth == 0) { "json_array_malformed" }
        return result
    }

    private fun requiredString(json: String, name: String): String =
        nullableString(json, name) ?: error("json_string_missing_$name")

    private fun requiredStringOrEmpty(json: String, name: String): String =
        nullableString(json, name).orEmpty()

    /**
     * The literal null gives null. A number, boolean or array fails with
     * json_string_expected_<name>. Otherwise the quotes are stripped and the escapes decoded.
     */
    private fun nullableString(json: String, name: String): String? {
        val raw = rawValue(json, name)
        if (raw == "null") return null
        require(raw.startsWith('"') && raw.endsWith('"')) { "json_string_expected_$name" }
        return raw.substring(1, raw.length - 1).decode()
    }

    private fun stringArray(json: String, name: String): List<String> {
        val raw = rawValue(json, name)
        require(raw.startsWith('[') && raw.endsWith(']')) { "json_array_expected_$name" }
        // Only quoted elements match, so number or null elements add nothing, and [] gives an
        // empty list.
        return Regex(""""((?:\\.|[^"\\])*)"""").findAll(raw)
            .map { it.groupValues[1].decode() }
            .toList()
    }

    // Returns the raw JSON text of the value following the given key: a quoted string, an array or a bare literal.
    private fun rawValue(json: String, name: String): String {
        // Takes the first occurrence of the quoted key at the top level of the object, outside any string.
        val marker = Regex(""""${Regex.escape(name)}"\s*:""").findAll(json)
            .firstOrNull { match ->
                depthAt(json, match.range.first) == 1
            }
            ?: error("json_key_missing_$name")
        // Skips any whitespace between the colon and the value.
        var index = marker.range.last + 1
        while (index < json.length && json[index].isWhitespace()) index += 1
        val start = index
        // A string value runs to the first unescaped quote and is returned with both quotes.
        // Reaching the end of the text first fails with json_value_malformed_<name>.
        if (json[index] == '"') {
            index += 1
            var escaped = false
            while (index < json.length) {
                val character = json[index]
                if (!escaped && character == '"') return json.substring(start, index + 1)
                if (!escaped && character == '\\') {
                    escaped = true
                    index += 1
                    continue
                }
                escaped = false
                index += 1
            }
            error("json_value_malformed_$name")
        }
        // Brackets are counted only outside strings. For example, ["a","]"] keeps the quoted ] as
        // content, and the returned text ends with the closing bracket.
        if (json[index] == '[') {
            var depth = 1
            index += 1
            var quoted = false
            var escaped = false
            while (index < json.length && depth > 0) {
                val character = json[index]
                when {
                    escaped -> escaped = false
                    character == '\\' && quoted -> escaped = true
                    character == '"' -> quoted = !quoted
                    !quoted && character == '[' -> depth += 1
                    !quoted && character == ']' -> depth -= 1
                }
                index += 1
            }
            return json.substring(start, index)
        }
        // A bare literal runs to the next comma or closing brace and is trimmed, so null, true or
        // a number comes back as its plain text.
        while (index < json.length && json[index] != ',' && json[index] != '}') index += 1
        return json.substring(start, index).trim()
    }

    /**
     * Counts the braces and brackets opened before limit, outside strings, and 1 means the
     * position is directly inside the outer object. For example, in {"a":{"name":"x"},"name":"y"}
     * the first "name" is at depth 2 and is passed over, while the second is at depth 1.
     */
    private fun depthAt(json: String, limit: Int): Int {
        var depth = 0
        var quoted = false
        var escaped = false
        for (index in 0 until limit) {
            val character = json[index]
            when {
                escaped -> escaped = false
                character == '\\' && quoted -> escaped = true
                character == '"' -> quoted = !quoted
                !quoted && (character == '{' || character == '[') -> depth += 1
                !quoted && (character == '}' || character == ']') -> depth -= 1
            }
        }
        // A position inside a string has no depth of its own.
        return if (quoted) -1 else depth
    }

    /**
     * Backslashes are replaced first, so the backslashes added for quotes and control characters
     * are not doubled again. Other control characters are written unchanged.
     */
    private fun string(value: String): String =
        "\"" + value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t") + "\""

    private fun nullable(value: String?): String = value?.let(::string) ?: "null"

    /**
     * Each element is quoted through string, and an empty list gives [].
     */
    private fun array(values: List<String>): String =
        values.joinToString(prefix = "[", postfix = "]", transform = ::string)

    // One pass, so an escaped backslash followed by "n" stays a backslash and an "n".
    private fun String.decode(): String =
        Regex("""\\(["\\/nrt]|u[0-9a-fA-F]{4})""").replace(this) { match ->
            val escape = match.groupValues[1]
            when (escape[0]) {
                'n' -> "\n"
                'r' -> "\r"
                't' -> "\t"
                'u' -> escape.substring(1).toInt(16).toChar().toString()
                else -> escape
            }
        }
}
