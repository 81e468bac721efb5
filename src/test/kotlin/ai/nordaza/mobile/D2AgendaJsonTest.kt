/*
 * Tests for AgendaEntrevistasJson. borrador writes a BorradorAgenda as a flat JSON object and
 * reads it back. leer parses the agenda the server returns, including an optional plan whose
 * fields are the draft's fields plus version and slots. The shared draft and candidate fixtures
 * are written so that each assertion exercises one reading rule.
 */
package ai.nordaza.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AgendaEntrevistasJson: the flat draft both ways and the agenda the server returns. */
@RunWith(RobolectricTestRunner::class)
class D2AgendaJsonTest {
    /**
     * An online draft with an external platform, a 45-minute duration, an empty address, a meeting
     * link and one morning range.
     */
    private val borrador = BorradorAgenda(
        "America/Tegucigalpa", 45, "EN_LINEA", "", "https://meet.example/sala",
        listOf(RangoEntrevista("2030-03-05", "09:00", "12:00")), "EXTERNA",
    )

    /**
     * A shortlisted candidate whose WhatsApp phone is only a space, so the reader has something to
     * drop.
     */
    private fun candidato(id: String) =
        """{"candidato":{"aplicacionId":"$id","nombre":"Ana","fechaEnvio":"2030-01-01T00:00:00Z","comparacion":[]},"enlaceReserva":"https://app.empleos.example/x","telefonoWhatsApp":" "}"""

    @Test
    fun theDraftTravelsFlatAndComesBackEqual() {
        val json = AgendaEntrevistasJson.borrador(borrador)
        assertEquals(45, json.getInt("duracionMinutos"))
        assertEquals("12:00", json.getJSONArray("rangos").getJSONObject(0).getString("fin"))
        // Parsing from the serialized text proves that the draft survives as JSON text, not only
        // as an in-memory object.
        assertEquals(borrador, AgendaEntrevistasJson.borrador(JSONObject(json.toString())))
    }

    @Test
    fun theAgendaReadsItsPlanAndShortlist() {
        // The plan reuses the draft's flat fields and adds a version of 3 and one reserved slot.
        val plan = AgendaEntrevistasJson.borrador(borrador).put("version", 3)
            .put("slots", org.json.JSONArray().put(JSONObject("""{"slotId":"s1","inicio":"2030-03-05T15:00:00Z","fin":"2030-03-05T15:45:00Z","estado":"RESERVADO"}""")))
        val agenda = AgendaEntrevistasJson.leer(
            JSONObject("""{"procesoId":"p1","nombrePuesto":"Cajero","nombreOrganizacion":"Tienda Sol","totalPreseleccionados":1,
                "heroImage":{"url":"https://otro.example/a.jpg","mime":"image/jpeg"},"preseleccionados":[${candidato("a1")}]}""").put("plan", plan),
        )
        assertEquals(3L, agenda.plan?.version)
        assertEquals(borrador, agenda.plan?.borrador)
        assertEquals("RESERVADO", agenda.plan?.slots?.single()?.estado)
        // Without its own zone the agenda takes the plan's; a blank phone and a foreign image are dropped.
        assertEquals("America/Tegucigalpa", agenda.zonaHoraria)
        assertNull(agenda.preseleccionados.single().telefonoWhatsApp)
        assertNull(agenda.heroImage)
        // Two entries share aplicacionId a1, against a total of 2 shortlisted candidates, and leer
        // refuses them.
        assertThrows(IllegalArgumentException::class.java) {
            AgendaEntrevistasJson.leer(
                JSONObject("""{"procesoId":"p1","nombrePuesto":"C","nombreOrganizacion":"T","totalPreseleccionados":2,"preseleccionados":[${candidato("a1")},${candidato("a1")}]}"""),
            )
        }
    }
}
