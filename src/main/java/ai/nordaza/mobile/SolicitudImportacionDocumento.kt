package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Two requests are equal only when both sufijo and cuerpo match.
 */
data class SolicitudImportacionDocumento(
    val sufijo: String,
    val cuerpo: String,
)

/**
 * A lone PDF goes to /importar-pdf and any other selection to /importar-documento. Both carry the
 * revision read just before as expectedVersion and the files in reading order.
 */
internal fun solicitudImportarDocumento(revision: Long, fuentes: List<ContenidoDescripcion>): SolicitudImportacionDocumento {
    val sufijo = if (fuentes.singleOrNull()?.tipoMime == "application/pdf") "/importar-pdf" else "/importar-documento"
    val archivos = JSONArray(fuentes.map {
        JSONObject().put("nombre", it.nombre).put("tipoMime", it.tipoMime).put("contenidoBase64", it.contenidoBase64)
    })
    return SolicitudImportacionDocumento(sufijo, JSONObject().put("expectedVersion", revision).put("archivos", archivos).toString())
}
