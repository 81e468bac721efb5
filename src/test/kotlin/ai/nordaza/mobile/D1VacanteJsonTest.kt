/*
 * Tests for VacanteJson's three uses: the request body sent to create a vacancy, the saved vacancy
 * read back, and the local draft form. solicitud takes a SolicitudVacante whose versionContrato is
 * 3 unless given, and the version decides which keys the body holds. form converts a
 * FormularioVacante to JSON and back again. guardada parses a saved vacancy and refuses one in the
 * wrong state. The runner is Robolectric, so org.json behaves as it does on Android.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What VacanteJson sends to /vacantes, reads back, and keeps as the local draft. */
@RunWith(RobolectricTestRunner::class)
class D1VacanteJsonTest {
    /**
     * The precision is left null so the first test can see what the request sends instead.
     */
    private val punto = UbicacionVacante("CO", "Bogotá", "Cundinamarca", 4.71, -74.07, null, "c1")
    /**
     * The node ids are unsorted, the conditions are padded with spaces, and a conversation step is
     * set. These let the tests check sorting, trimming and what the draft drops.
     */
    private val formulario = FormularioVacante(
        nodoIds = setOf("n2", "n1"), modalidad = ModalidadTrabajo.HIBRIDO, plazas = "3",
        tipoContrato = TipoContratoVacante.TEMPORAL, duracion = "6", unidadDuracion = UnidadDuracionVacante.SEMANAS,
        fechaIncorporacion = "2030-01-15", condicionesParticulares = "  Turno rotativo ", ubicacion = punto,
        paisUbicacion = "CO", ciudadUbicacion = CiudadVacante("c1", "CO", "Bogotá", "Cundinamarca", 4.7, -74.1),
        pasoConversacion = "REVISION",
    )

    @Test
    fun theVersion3RequestCarriesModalityNodeLocationAndDuration() {
        val body = VacanteJson.solicitud(SolicitudVacante("r1", "p1", 4, formulario))
        // The node ids go out sorted, n1 before n2, whatever order the set gave.
        assertEquals(listOf("n1", "n2"), (0 until body.getJSONArray("nodoIds").length()).map { body.getJSONArray("nodoIds").getString(it) })
        assertTrue(body.isNull("nuevaUbicacion"))
        // No version was passed to SolicitudVacante, so the body carries 3.
        assertEquals(3, body.getInt("versionContrato"))
        assertEquals("HIBRIDO", body.getString("modalidad"))
        assertTrue(body.isNull("nuevoNodo"))
        // An unset precision goes out as EXACTA, with the city id.
        val ubicacion = body.getJSONObject("ubicacionNodo")
        assertEquals("EXACTA", ubicacion.getString("precision"))
        assertEquals("c1", ubicacion.getString("ciudadId"))
        // The duration text "6" goes out as an integer, together with its unit.
        assertEquals(6, body.getJSONObject("duracion").getInt("cantidad"))
        assertEquals("SEMANAS", body.getJSONObject("duracion").getString("unidad"))
        assertEquals("Turno rotativo", body.getString("condicionesParticulares"))
        // A permanent contract sends duracion as JSON null even though the form still holds a
        // duration.
        val permanente = VacanteJson.solicitud(SolicitudVacante("r1", "p1", 4, formulario.copy(tipoContrato = TipoContratoVacante.PERMANENTE)))
        assertTrue(permanente.isNull("duracion"))
    }

    @Test
    fun aNewDestinationGoesAsNuevoNodoOrAsVersion1NuevaUbicacion() {
        // A new destination with a padded name and no selected nodes.
        val nuevo = formulario.copy(agregarUbicacion = true, nodoIds = emptySet(), nuevaUbicacion = " Norte ", tipoNuevoNodo = OrganizationalNodeType.SUCURSAL_UBICACION)
        val v3 = VacanteJson.solicitud(SolicitudVacante("r1", "p1", 4, nuevo))
        assertEquals("Norte", v3.getJSONObject("nuevoNodo").getString("nombre"))
        assertEquals("SUCURSAL_UBICACION", v3.getJSONObject("nuevoNodo").getString("tipo"))
        // With a new destination, ubicacionNodo is null even though the form still holds a
        // location.
        assertTrue(v3.isNull("ubicacionNodo"))
        // Version 1 sends the trimmed name under nuevaUbicacion and leaves out the modalidad and
        // nuevoNodo keys entirely.
        val v1 = VacanteJson.solicitud(SolicitudVacante("r1", "p1", 4, nuevo, versionContrato = 1))
        assertEquals("Norte", v1.getJSONObject("nuevaUbicacion").getString("nombre"))
        assertFalse(v1.has("modalidad"))
        assertFalse(v1.has("nuevoNodo"))
        // From version 2 the modality is required.
        assertThrows(IllegalArgumentException::class.java) {
            VacanteJson.solicitud(SolicitudVacante("r1", "p1", 4, nuevo.copy(modalidad = null)))
        }
    }

    @Test
    fun theDraftFormSurvivesARoundTrip() {
        // Converting to JSON and back returns the same form except that pasoConversacion comes
        // back empty.
        assertEquals(formulario.copy(pasoConversacion = ""), VacanteJson.form(VacanteJson.form(formulario)))
    }

    @Test
    fun aSavedVacancyMustBeInPreparationOrInactive() {
        val json = JSONObject(
            """{"vacanteId":"v1","puestoId":"p1","nombrePuesto":"Cajero","plazas":2,"tipoContrato":"TEMPORAL",
            "nodos":[{"id":"n1","name":"Sede","type":"SUCURSAL_UBICACION","ubicacion":null}],"createdAt":"2030-01-01T00:00:00Z",
            "estado":"PREPARACION","revisionConfirmada":4,"descripcion":{"puestoId":"p1","organizacionId":"o1","revision":4,"nombre":"Cajero","contexto":{},"formacion":{},"salario":{},"funciones":[],"jornada":[]},
            "duracion":{"cantidad":3,"unidad":"MESES"},"fechaIncorporacion":null}""",
        )
        // The duration object {3, MESES} becomes the text "3 meses". The JSON has no
        // versionContrato, modalidad or conditions, and these read as 1, null and an empty string.
        val guardada = VacanteJson.guardada(json)
        assertEquals("3 meses", guardada.duracion)
        assertEquals(null, guardada.fechaIncorporacion)
        assertEquals("", guardada.condicionesParticulares)
        assertEquals(1, guardada.resumen.versionContrato)
        assertEquals(null, guardada.resumen.modalidad)
        assertEquals(NodoVacante("n1", "Sede", "SUCURSAL_UBICACION", null), guardada.resumen.nodos.single())
        // Changing estado to PUBLICADA makes the parse throw IllegalStateException carrying a
        // fixed code.
        val error = assertThrows(IllegalStateException::class.java) { VacanteJson.guardada(json.put("estado", "PUBLICADA")) }
        assertEquals("vacante_state_invalid", error.message)
    }
}
