/*
 * Keeps one pending capture recovery record for each subject, organization and puesto, stored as a
 * JSON string in private SharedPreferences. guardar checks scope, generations and request ids,
 * builds a format-1 JSON object, caps its size and commits it synchronously; recuperar parses the
 * record and checks scope again; limpiar deletes it. The three public methods are synchronized on
 * the instance, so calls on one object never overlap.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * commit() is used on purpose instead of apply() so that a failed disk write comes back as false
 * and is raised through check; the suppression quiets the lint warning about that.
 */
@Suppress("ApplySharedPref")
internal class CapturaPuestoRecovery(
    context: Context,
    private val orgId: String,
    private val puestoId: String,
    subject: String = "",
) {
    /**
     * All instances share one preferences file, and records are kept apart only by the derived
     * key.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(
            "nordaza_capture_pending",
            Context.MODE_PRIVATE,
        )

    // Stable storage key derived from subject, organization and puesto.
    private val key =
        UUID.nameUUIDFromBytes(
            "$subject\u0000$orgId\u0000$puestoId".toByteArray(Charsets.UTF_8),
        ).toString()

    @Synchronized
    fun guardar(value: RecuperacionCaptura) {
        // The scope check comes first, so a capture belonging to another organization or puesto is
        // never written under this key.
        requireScope(value.data)
        // The range 0..Long.MAX_VALUE only rejects negative generations.
        require(value.generacion in 0..Long.MAX_VALUE) { "local_capture_generation_invalid" }
        value.guardadoPendiente?.let {
            requireScope(it.data)
            // A pending save may not be newer than the current state: with current generation 5,
            // pending values 0 to 5 pass and 6 throws.
            require(it.generacion in 0..value.generacion) { "local_capture_generation_invalid" }
            // The parsed UUID is discarded; the call only makes a malformed requestId throw
            // IllegalArgumentException before anything is stored.
            UUID.fromString(it.requestId)
        }
        value.confirmacionHeroPendiente?.let {
            // A pending hero confirmation must refer to the same revision as the data being
            // stored.
            require(it.revision == value.data.revision)
            UUID.fromString(it.requestId)
        }
        val json =
            JSONObject()
                .put("format", 1)
                .put("data", CapturaJson.write(value.data))
                .put("generacion", value.generacion)
                .put("contextoBase", value.contextoBase?.json() ?: JSONObject.NULL)
                .put(
                    "confirmacionHeroPendiente",
                    value.confirmacionHeroPendiente?.let {
                        JSONObject()
                            .put("revision", it.revision)
                            .put("requestId", it.requestId)
                            .put("batchId", it.batchId)
                            .put("catalogImageId", it.catalogImageId)
                    } ?: JSONObject.NULL,
                )
                .put(
                    "guardadoPendiente",
                    value.guardadoPendiente?.let {
                        JSONObject()
                            .put("data", CapturaJson.write(it.data))
                            .put("requestId", it.requestId)
                            .put("generacion", it.generacion)
                            .put("contextoBase", it.contextoBase?.json() ?: JSONObject.NULL)
                    } ?: JSONObject.NULL,
                )
                .toString()
        // The limit of 192000 bytes applies to the UTF-8 encoding, not to the character count, and
        // is checked before any write, so an oversized record leaves the previous one untouched.
        require(json.toByteArray(Charsets.UTF_8).size <= 192_000) {
            "local_capture_too_large"
        }
        // commit() returns false when the write fails, and check turns that into
        // IllegalStateException.
        check(preferences.edit().putString(key, json).commit()) { "local_capture_write_failed" }
    }

    @Synchronized
    fun recuperar(): RecuperacionCaptura? {
        // When no record exists, null is returned rather than an exception.
        val raw = preferences.getString(key, null) ?: return null
        val json = JSONObject(raw)
        // Malformed text already throws JSONException in the constructor, and a format other than
        // 1 throws IllegalStateException.
        check(json.getInt("format") == 1) { "local_capture_format_unsupported" }
        val data = CapturaJson.read(json.getJSONObject("data"))
        requireScope(data)
        val pendiente =
            json.optJSONObject("guardadoPendiente")?.let {
                val pendingData = CapturaJson.read(it.getJSONObject("data"))
                // Scope is checked again on read, so a stored record from another organization or
                // puesto throws instead of being restored.
                requireScope(pendingData)
                GuardadoCaptura(
                    data = pendingData,
                    requestId = it.getString("requestId"),
                    generacion = it.getLong("generacion"),
                    contextoBase = it.optJSONObject("contextoBase")?.contextoBase(),
                )
            }
        return RecuperacionCaptura(
            data = data,
            generacion = json.getLong("generacion"),
            guardadoPendiente = pendiente,
            contextoBase = json.optJSONObject("contextoBase")?.contextoBase(),
            confirmacionHeroPendiente = json.optJSONObject("confirmacionHeroPendiente")?.let {
                ConfirmacionHeroImagen(
                    revision = it.getLong("revision"),
                    requestId = it.getString("requestId"),
                    batchId = it.getString("batchId"),
                    catalogImageId = it.getString("catalogImageId"),
                )
            },
        )
    }

    @Synchronized
    fun limpiar() {
        check(preferences.edit().remove(key).commit()) { "local_capture_clear_failed" }
    }

    /**
     * A blank orgId or puestoId makes every guardar and recuperar call fail, whatever the data
     * holds.
     */
    private fun requireScope(data: CapturaPuesto) {
        require(
            orgId.isNotBlank() &&
                puestoId.isNotBlank() &&
                data.organizacionId == orgId &&
                data.puestoId == puestoId,
        ) { "local_capture_scope_invalid" }
    }

    /**
     * actividadObjetivo is only written when it is non-null, while pais is always written, as JSON
     * null when absent.
     */
    private fun ContextoCaptura.json(): JSONObject =
        JSONObject()
            .put("nombreOrganizacion", nombreOrganizacion)
            .put("actividadPrincipal", actividadPrincipal)
            .put("descripcionBreve", descripcionBreve)
            .put("propositoGeneral", propositoGeneral)
            .put("pais", pais ?: JSONObject.NULL)
            .put("paises", JSONArray(paises))
            .also { result -> actividadObjetivo?.let { result.put("actividadObjetivo", it) } }

    /**
     * isNull is also true for a missing key, so an absent actividadObjetivo reads as null, and
     * missing paises become an empty list.
     */
    private fun JSONObject.contextoBase() =
        ContextoCaptura(
            nombreOrganizacion = getString("nombreOrganizacion"),
            actividadPrincipal = getString("actividadPrincipal"),
            descripcionBreve = getString("descripcionBreve"),
            propositoGeneral = getString("propositoGeneral"),
            pais = if (isNull("pais")) null else getString("pais"),
            paises = optJSONArray("paises")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty(),
            actividadObjetivo = if (isNull("actividadObjetivo")) null else getString("actividadObjetivo"),
        )
}
