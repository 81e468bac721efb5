/*
 * Converts hierarchy requests and graphs between Kotlin values and org.json objects. solicitud
 * builds a request body. recuperar rebuilds a request from a wrapper whose nested body uses the
 * same keys, so output from solicitud can be read back. grafo parses a graph and rejects it if its
 * version or puesto ids fail validation.
 */
package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JerarquiaJson {
    /**
     * A null superiorId is written as JSONObject.NULL so the key stays present; recuperar reads it
     * back as null through isNull.
     */
    fun solicitud(value: SolicitudJerarquia): JSONObject = JSONObject()
        .put("requestId", value.requestId).put("expectedVersion", value.expectedVersion)
        .put("accion", value.eleccion.accion.name).put("superiorId", value.eleccion.superiorId ?: JSONObject.NULL)
        .put("raizDeclarada", value.eleccion.raizDeclarada)
        .put("subordinadosIds", JSONArray(value.eleccion.subordinadosIds))
        .put("nuevosPuestos", JSONArray(value.eleccion.nuevosPuestos.map { JSONObject().put("puestoId", it.puestoId).put("nombre", it.nombre) }))
    /**
     * Missing or mistyped keys throw JSONException, but the check below throws
     * IllegalArgumentException, for example when two puestos both have puestoId "a".
     */
    @Throws(JSONException::class)
    fun grafo(p: JSONObject): JerarquiaGrafo = JerarquiaGrafo(
        p.getString("organizacionId"), p.getLong("version"),
        p.getJSONArray("puestos").items().map { JerarquiaPuesto(it.getString("puestoId"), it.getString("nombre"), it.getBoolean("descripcionCompleta"), if (it.isNull("experienciaObjetivo")) null else it.getInt("experienciaObjetivo"), if (it.isNull("superiorId")) null else it.getString("superiorId"), it.getBoolean("raizDeclarada"), it.getBoolean("superiorRevisado"), it.getBoolean("subordinadosRevisados")) }
    ).also { grafo ->
        // Version must be non-negative and puesto ids unique
        require(grafo.version >= 0 && grafo.puestos.map { it.puestoId }.distinct().size == grafo.puestos.size)
    }
    @Throws(JSONException::class)
    fun recuperar(p: JSONObject): SolicitudJerarquia {
        // Only puestoId is read from the outer object; every other field comes from body, whose
        // keys match what solicitud writes.
        val body = p.getJSONObject("body")
        val s = body.getJSONArray("subordinadosIds")
        // accion must be an enum constant name, as solicitud writes it; any other text makes
        // valueOf throw IllegalArgumentException.
        return SolicitudJerarquia(body.getString("requestId"), p.getString("puestoId"), body.getLong("expectedVersion"),
            EleccionJerarquia(AccionJerarquia.valueOf(body.getString("accion")), if (body.isNull("superiorId")) null else body.getString("superiorId"),
                body.getBoolean("raizDeclarada"), (0 until s.length()).map(s::getString),
                body.getJSONArray("nuevosPuestos").items().map { NuevoPuestoJerarquia(it.getString("puestoId"), it.getString("nombre")) }))
    }
    /**
     * Throws JSONException if any element is not an object.
     */
    @Throws(JSONException::class)
    private fun JSONArray.items(): List<JSONObject> = (0 until length()).map(this::getJSONObject)
}
