/*
 * Converts hero-image data between org.json objects and the app's model types. The two seleccion
 * overloads read and write one selection under the same nine keys. lote parses a candidate batch
 * with validation, and historial runs lote on each entry of "lotes", so one bad batch makes the
 * whole history throw. Required keys use get* calls, which throw JSONException when absent;
 * optional keys fall back to empty text, false, 0 or 10.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.HeroImageSeleccion
import org.json.JSONArray
import org.json.JSONObject

internal object HeroImagenJson {
    /**
     * Only the three identity keys are required; the other six become empty strings when missing.
     */
    fun seleccion(o: JSONObject) = HeroImageSeleccion(
        catalogImageId = o.getString("catalogImageId"),
        provider = o.getString("provider"),
        providerAssetId = o.getString("providerAssetId"),
        previewUrl = o.optString("previewUrl"),
        sourceUrl = o.optString("sourceUrl"),
        description = o.optString("description"),
        credit = o.optString("credit"),
        contextHash = o.optString("contextHash"),
        confirmedAt = o.optString("confirmedAt")
    )

    /**
     * Inverse of the reader above: each field goes back under the key it was read from.
     */
    fun seleccion(s: HeroImageSeleccion) = JSONObject()
        .put("catalogImageId", s.catalogImageId)
        .put("provider", s.provider)
        .put("providerAssetId", s.providerAssetId)
        .put("previewUrl", s.previewUrl)
        .put("sourceUrl", s.sourceUrl)
        .put("description", s.description)
        .put("credit", s.credit)
        .put("contextHash", s.contextHash)
        .put("confirmedAt", s.confirmedAt)

    fun lote(o: JSONObject): HeroImagenLote {
        val values: JSONArray = o.getJSONArray("candidatos")
        // A fourth candidate throws IllegalArgumentException with message hero_candidates_invalid;
        // an empty array passes.
        require(values.length() <= 3) { "hero_candidates_invalid" }
        val candidates = (0 until values.length()).map {
            val item = values.getJSONObject(it)
            HeroImagenCandidata(
                catalogImageId = item.getString("catalogImageId"),
                provider = item.getString("provider"),
                providerAssetId = item.getString("providerAssetId"),
                previewUrl = item.getString("previewUrl"),
                sourceUrl = item.optString("sourceUrl"),
                description = item.optString("description"),
                credit = item.optString("credit"),
                // A blank value or the literal text "null" means no source
                fuente = item.optString("fuente").takeIf { text -> text.isNotBlank() && text != "null" }
            )
        }
        // Duplicate catalogImageId values also throw, e.g. ids [a, b, a] give 2 distinct against 3
        // candidates.
        require(candidates.map { it.catalogImageId }.distinct().size == candidates.size)

        // optString turns a JSON null into the text "null", hence the sessionId check;
        // maxRefreshes is 10 when the key is absent.
        return HeroImagenLote(
            organizacionId = o.getString("organizacionId"),
            puestoId = o.getString("puestoId"),
            revisionBase = o.getLong("revisionBase"),
            batchId = o.getString("batchId"),
            contextHash = o.getString("contextHash"),
            candidatos = candidates,
            agotado = o.optBoolean("agotado"),
            mensaje = o.optString("mensaje"),
            sessionId = o.optString("sessionId").takeIf { it.isNotBlank() && it != "null" },
            refreshCount = o.optInt("refreshCount"),
            maxRefreshes = o.optInt("maxRefreshes", 10),
            limitReached = o.optBoolean("limitReached"),
            reused = o.optBoolean("reused")
        )
    }

    fun historial(o: JSONObject): HistorialHeroImagen {
        // A missing lotes array gives an empty list rather than an error.
        val values = o.optJSONArray("lotes")
        return HistorialHeroImagen(
            sessionId = o.optString("sessionId").takeIf { it.isNotBlank() && it != "null" },
            refreshCount = o.optInt("refreshCount"),
            maxRefreshes = o.optInt("maxRefreshes", 10),
            limitReached = o.optBoolean("limitReached"),
            lotes = values?.let { items ->
                (0 until items.length()).map { lote(items.getJSONObject(it)) }
            }.orEmpty()
        )
    }
}
