/*
 * Checks the HeroImagenJson readers for batches and history, the reset of a HeroImagenPantalla
 * when exploration ends, and the address check in HeroPreviewLoader. candidata and lote build JSON
 * text where fuente and sessionId default to the quoted string "null", and the tests expect the
 * reader to turn that string into a real null. Bad candidate lists make the whole batch fail, and
 * one bad batch makes the whole history fail.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.HeroImageSeleccion
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hero image batches as the server sends them, the exploration reset and the preview URL checks. */
@RunWith(RobolectricTestRunner::class)
class B2HeroImagenTest {
    private fun candidata(id: String, fuente: String = "null") =
        """{"catalogImageId": "$id", "provider": "SHUTTERSTOCK", "providerAssetId": "a-$id", "previewUrl": "https://img.example/$id.jpg", "fuente": "$fuente"}"""

    private fun lote(vararg candidatas: String) = JSONObject(
        """{"organizacionId": "o", "puestoId": "p", "revisionBase": 4, "batchId": "b1", "contextHash": "h",
        "sessionId": "null", "candidatos": [${candidatas.joinToString()}]}"""
    )

    @Test
    fun batchReadsDefaultsAndRejectsBadCandidateLists() {
        val lote = HeroImagenJson.lote(lote(candidata("c1", "FUNCIONES"), candidata("c2")))
        // The second candidate's quoted "null" fuente is read as null.
        assertEquals(listOf("FUNCIONES", null), lote.candidatos.map { it.fuente })
        assertNull(lote.sessionId)
        // Neither field is in the payload, so these are the reader's defaults.
        assertEquals(10, lote.maxRefreshes)
        assertEquals(0, lote.refreshCount)
        // Four candidates are refused, while one or two pass elsewhere in this class.
        assertThrows(IllegalArgumentException::class.java) {
            HeroImagenJson.lote(lote(candidata("c1"), candidata("c2"), candidata("c3"), candidata("c4")))
        }
        // Two candidates with the same catalogImageId are refused.
        assertThrows(IllegalArgumentException::class.java) { HeroImagenJson.lote(lote(candidata("c1"), candidata("c1"))) }
    }

    @Test
    fun historyFailsWholeOnOneBadBatch() {
        // A history with no lotes key reads as an empty list.
        assertEquals(emptyList<HeroImagenLote>(), HeroImagenJson.historial(JSONObject("""{"limitReached": true}""")).lotes)
        // The first batch is valid and the second repeats an id.
        val historial = JSONObject().put("lotes", JSONArray(listOf(lote(candidata("c1")), lote(candidata("c2"), candidata("c2")))))
        assertThrows(IllegalArgumentException::class.java) { HeroImagenJson.historial(historial) }
    }

    @Test
    fun leavingExplorationKeepsOnlyTheSavedImage() {
        val guardada = HeroImageSeleccion("c9", "SHUTTERSTOCK", "a9", "https://img.example/9.jpg")
        // Every field is set away from its default so the reset can be checked in full.
        val explorando = HeroImagenPantalla(
            lote = HeroImagenJson.lote(lote(candidata("c1"))), elegida = "c1", vistos = setOf("c1"), pendiente = true,
            error = "x", previewActual = guardada, indiceHistorial = 2, refreshCount = 3, limitReached = true,
        )
        // Only previewActual survives; everything else returns to the constructor defaults.
        assertEquals(HeroImagenPantalla(previewActual = guardada), explorando.sinExploracion())
    }

    @Test
    fun previewLoaderOnlyFetchesPlainHttpsAddresses() {
        // Plain http, an address with user info, and an empty host all fail with the same message.
        listOf("http://img.example/a.jpg", "https://user@img.example/a.jpg", "https:///a.jpg").forEach { url ->
            val error = HeroPreviewLoader.runCatching { load(url) }.exceptionOrNull()
            assertEquals(url, "hero_preview_url_invalid", error?.message)
        }
    }
}
