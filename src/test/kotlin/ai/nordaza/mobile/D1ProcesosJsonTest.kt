/*
 * Tests ProcesosJson, which converts between the process model and JSON. It writes request bodies
 * without the process id, round-trips the local recovery record, and parses candidate lists and
 * profiles. The parsers throw IllegalArgumentException on inconsistent data, and the tests feed
 * them small JSON variations built from one candidate template.
 */
package ai.nordaza.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProcesosJson: request bodies, the local recovery record, and what a candidate list and profile must hold. */
@RunWith(RobolectricTestRunner::class)
class D1ProcesosJsonTest {
    /**
     * Ids written in UUID form.
     */
    private val a1 = "11111111-1111-4111-8111-111111111111"
    private val a2 = "22222222-2222-4222-8222-222222222222"
    private val p1 = "33333333-3333-4333-8333-333333333333"

    /**
     * Builds a candidate JSON. The extra text is inserted before the closing brace, so it must
     * start with a comma. The sample compares a requirement of 2 with a declared 3 as POR_ENCIMA.
     */
    private fun candidato(id: String, extra: String = "") = """{"aplicacionId":"$id","nombre":"Ana","email":"ana@correo.example",
        "fechaEnvio":"2030-01-01T10:00:00Z","comparacion":[{"referencia":"r","texto":"Ventas","requerido":2,"declarado":3,
        "situacion":"POR_ENCIMA","puntos":1.5}]$extra}"""

    @Test
    fun requestBodiesNeverCarryTheProcessId() {
        // Each body holds the requestId and the operation's own fields, while the process id "p"
        // passed to Captacion and Ampliar is left out.
        assertEquals(
            """{"requestId":"r","vacanteId":"v","diasHastaCheckpoint":10}""",
            ProcesosJson.solicitud(SolicitudProceso.Lanzar("r", "v", 10)).toString(),
        )
        assertEquals(
            """{"requestId":"r","expectedVersion":3,"aceptandoAplicaciones":false}""",
            ProcesosJson.solicitud(SolicitudProceso.Captacion("r", "p", 3, false)).toString(),
        )
        assertEquals("""{"requestId":"r","expectedVersion":3}""", ProcesosJson.solicitud(SolicitudProceso.Ampliar("r", "p", 3)).toString())
    }

    @Test
    fun theRecoveryRecordRoundTripsAndHoldsOneOperation() {
        val captacion = RecuperacionProceso("v1", "10", SolicitudProceso.Captacion("r", "p", 3, true))
        // recovery converts in both directions, and a round trip returns an equal record.
        assertEquals(captacion, ProcesosJson.recovery(ProcesosJson.recovery(captacion)))
        val entrevista = RecuperacionProceso(entrevista = SolicitudEntrevista(a1.uppercase(), p1, a2, 2, true))
        // An upper-case requestId comes back from the round trip in lower case.
        assertEquals(a1, ProcesosJson.recovery(ProcesosJson.recovery(entrevista)).entrevista?.requestId)
        // A record holding both a process operation and an interview is rejected.
        val ambas = ProcesosJson.recovery(captacion).put("entrevista", ProcesosJson.recovery(entrevista).get("entrevista"))
        assertThrows(IllegalArgumentException::class.java) { ProcesosJson.recovery(ambas) }
    }

    @Test
    fun aCandidateListMustBeConsistent() {
        // A total of 3 with one listed candidate is accepted. With no seleccionEntrevista key, the
        // default selection is used.
        val lista = ProcesosJson.candidatos(JSONObject("""{"procesoId":"$p1","totalCandidatos":3,"candidatos":[${candidato(a1)}]}"""))
        val ana = lista.candidatos.single()
        assertEquals("ana@correo.example", ana.email)
        assertEquals(SeleccionEntrevista(), ana.seleccionEntrevista)
        // Duplicate application ids are rejected, and so is a total of 0 that is below the one
        // candidate listed.
        assertThrows(IllegalArgumentException::class.java) {
            ProcesosJson.candidatos(JSONObject("""{"procesoId":"$p1","totalCandidatos":2,"candidatos":[${candidato(a1)},${candidato(a1)}]}"""))
        }
        assertThrows(IllegalArgumentException::class.java) {
            ProcesosJson.candidatos(JSONObject("""{"procesoId":"$p1","totalCandidatos":0,"candidatos":[${candidato(a1)}]}"""))
        }
        // The situation must agree with the declared and required levels.
        assertThrows(IllegalArgumentException::class.java) {
            // EN_NIVEL contradicts a declared 3 against a required 2 and is rejected.
            ProcesosJson.candidato(JSONObject(candidato(a1).replace("POR_ENCIMA", "EN_NIVEL")))
        }
        // A PARCIAL authorization whose counts of 1, 1 and 0 add up to 2 against a total of 3 is
        // rejected.
        assertThrows(IllegalArgumentException::class.java) {
            ProcesosJson.candidato(
                JSONObject(candidato(a1, ""","autorizacionReferencias":{"estado":"PARCIAL","total":3,"autorizadas":1,"noAutorizadas":1,"sinRespuesta":0}""")),
            )
        }
        val seleccionado = ProcesosJson.candidato(JSONObject(candidato(a1, ""","seleccionEntrevista":{"seleccionado":true,"version":4}""")))
        assertEquals(SeleccionEntrevista(true, 4), seleccionado.seleccionEntrevista)
    }

    @Test
    fun theProfileKeepsContactResidenceAndAValidPhoto() {
        val perfil = """{"candidato":${candidato(a1)},"perfil":{"nombreCompleto":"Ana Pérez","telefonoMovil":"+50499990000",
            "residencia":{"ciudad":"Tegucigalpa","pais":"HN"},"foto":{"mime":"image/png","base64":"AAAA"}},
            "salarioRequerido":{"minimo":"1000","maximo":"1500","moneda":"HNL","periodicidad":"MENSUAL"}}"""
        // The residence object is read into separate ciudad and pais fields, the salary values
        // stay strings as sent, and a profile without references gives an empty list.
        val detalle = ProcesosJson.perfil(JSONObject(perfil))
        assertEquals("+50499990000", detalle.perfil?.telefonoMovil)
        assertEquals("Tegucigalpa", detalle.perfil?.ciudad)
        assertEquals("HN", detalle.perfil?.pais)
        assertEquals(SalarioRequeridoCandidato("1000", "1500", "HNL", "MENSUAL"), detalle.salarioRequerido)
        assertTrue(detalle.referencias.isEmpty())
        // A GIF photo is rejected.
        assertThrows(IllegalArgumentException::class.java) {
            ProcesosJson.perfil(JSONObject(perfil.replace("image/png", "image/gif")))
        }
        // With no perfil key, the profile is null.
        assertFalse(ProcesosJson.perfil(JSONObject("""{"candidato":${candidato(a1)}}""")).perfil != null)
    }
}
