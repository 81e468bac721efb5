/*
 * Tests NotificacionesJson.bandeja, avisoPushAutorizado, enlaceDestinoAviso and avisosVisibles.
 * The fixture ids are upper-case UUIDs and every expectation lower-cases them, so readers and link
 * builders are expected to normalize ids. inbox builds one notice with a given destinations array,
 * a negative unread count and no push field, so the defaults can be checked. One malformed id
 * anywhere fails the whole inbox, while a destination that cannot be used is just dropped.
 */
package ai.nordaza.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inbox JSON, push payload checks and the link a notice destination opens. */
@RunWith(RobolectricTestRunner::class)
class B2NotificacionesJsonTest {
    private val proceso = "7D1E0C52-3A8B-4C6D-9E0F-112233445566"
    private val org = "A0B1C2D3-E4F5-4678-9ABC-DEF012345678"
    private val aplicacion = "0F1E2D3C-4B5A-4968-8776-655443322110"

    /**
     * noLeidas is -3 and pushDisponible is absent; the expectations show 0 and false.
     */
    private fun inbox(destinos: String, id: String = "B6A7C8D9-0E1F-4A2B-8C3D-4E5F60718293") = JSONObject(
        """{"noLeidas": -3, "zonaHoraria": "America/Tegucigalpa", "avisos": [{"id": "$id", "tipo": "PROCESO",
        "titulo": "Nueva aplicación", "texto": "Hay un candidato", "fecha": "2024-05-01T10:00:00Z", "leida": false,
        "destinos": $destinos}]}"""
    )

    @Test
    fun keepsOnlyUsableDestinationsWithCanonicalIds() {
        // Six destinations go in and three come out. Dropped are ADMIN, a candidate with an
        // unknown view, and a recruiter with no organization. The recruiter's http meeting link
        // becomes null, and the resumen view with a null role comes back with a null view.
        val bandeja = NotificacionesJson.bandeja(inbox("""[
            {"rol": "ADMIN", "procesoId": "$proceso", "organizacionId": "$org"},
            {"rol": "CANDIDATO", "procesoId": "$proceso", "vista": "otra", "aplicacionId": "$aplicacion"},
            {"rol": "RECLUTADOR", "procesoId": "$proceso"},
            {"rol": "CANDIDATO", "procesoId": "$proceso", "vista": "acceso-entrevista", "aplicacionId": "$aplicacion"},
            {"rol": "RECLUTADOR", "procesoId": "$proceso", "organizacionId": "$org", "vista": "entrevistas", "enlaceReunion": "http://meet.example/x"},
            {"rol": null, "procesoId": "$proceso", "organizacionId": "$org", "vista": "resumen"}
        ]"""))
        val aviso = bandeja.avisos.single()
        assertEquals("b6a7c8d9-0e1f-4a2b-8c3d-4e5f60718293", aviso.id)
        assertEquals(
            listOf(
                DestinoAviso(null, proceso.lowercase(), "acceso-entrevista", "CANDIDATO", aplicacion.lowercase()),
                DestinoAviso(org.lowercase(), proceso.lowercase(), "entrevistas", "RECLUTADOR", null, null),
                DestinoAviso(org.lowercase(), proceso.lowercase(), null, null),
            ),
            aviso.destinos,
        )
        assertEquals(0, bandeja.noLeidas)
        assertEquals(false, bandeja.pushDisponible)
    }

    @Test
    fun aMalformedIdFailsTheWholeInbox() {
        // A notice id that is not a UUID rejects the inbox instead of skipping the notice.
        assertThrows(IllegalArgumentException::class.java) { NotificacionesJson.bandeja(inbox("[]", id = "no-es-uuid")) }
        assertThrows(IllegalArgumentException::class.java) {
            // A malformed procesoId inside a destination also fails the whole inbox.
            NotificacionesJson.bandeja(inbox("""[{"rol": "RECLUTADOR", "procesoId": "x", "organizacionId": "$org"}]"""))
        }
    }

    @Test
    fun pushPayloadNeedsMatchingSubjectsAndAValidId() {
        val data = mapOf("subject" to "ana", "avisoId" to proceso)
        // Both subjects given must equal the payload's subject; the returned id is lower-cased.
        assertEquals(proceso.lowercase(), avisoPushAutorizado(data, "ana", "ana"))
        assertNull(avisoPushAutorizado(data, "ana", "otro"))
        assertNull(avisoPushAutorizado(data + ("subject" to "otro"), "ana", "ana"))
        // An avisoId that is not a UUID yields null.
        assertNull(avisoPushAutorizado(data + ("avisoId" to "12"), "ana", "ana"))
        // With no subjects nothing is authorized.
        assertNull(avisoPushAutorizado(data, null, null))
    }

    @Test
    fun destinationLinkDependsOnRoleAndView() {
        assertEquals(
            "https://app.staffing.example/candidatos/index.html?vista=acceso-entrevista&proceso=${proceso.lowercase()}&aplicacion=${aplicacion.lowercase()}",
            enlaceDestinoAviso(DestinoAviso(null, proceso, "acceso-entrevista", "CANDIDATO", aplicacion)),
        )
        // A candidate interview-access link needs the application id; without it there is no link.
        assertNull(enlaceDestinoAviso(DestinoAviso(null, proceso, "acceso-entrevista", "CANDIDATO", null)))
        val reunion = DestinoAviso(org, proceso, "entrevistas", "RECLUTADOR", enlaceReunion = "https://meet.example/abc")
        // An https meeting link is returned as it is.
        assertEquals("https://meet.example/abc", enlaceDestinoAviso(reunion))
        // The agenda button opens the same destination without its meeting link: no external link.
        assertNull(enlaceDestinoAviso(reunion.copy(enlaceReunion = null)))
        // A recruiter destination without an organization, or with a malformed process id, gives
        // no link.
        assertNull(enlaceDestinoAviso(reunion.copy(organizacionId = null)))
        assertNull(enlaceDestinoAviso(reunion.copy(procesoId = "mal")))
    }

    @Test
    fun visibleListKeepsUnreadAndTheTwentyNewestRead() {
        fun aviso(n: Int, leida: Boolean, fecha: String) = AvisoNordaza("$n", "T", "t$n", "x", fecha, leida, emptyList())
        // Twenty-five read notices, one per day, so a later day means a newer notice.
        val leidas = (1..25).map { aviso(it, true, "2024-01-%02dT00:00:00Z".format(it)) }
        // One undated unread notice at the front and one unread notice dated before all the read
        // ones at the end.
        val visibles = avisosVisibles(listOf(aviso(0, false, "sin fecha")) + leidas + aviso(99, false, "2023-01-01T00:00:00Z"))
        // Read notices come first, newest first, so day 25 leads.
        assertEquals(listOf("25", "24"), visibles.take(2).map { it.id })
        // 20 read plus 2 unread gives 22; read days 1 to 5 are dropped.
        assertEquals(22, visibles.size)
        // The unread notices come last, with 99 before the undated 0.
        assertEquals(listOf("99", "0"), visibles.takeLast(2).map { it.id })
    }
}
