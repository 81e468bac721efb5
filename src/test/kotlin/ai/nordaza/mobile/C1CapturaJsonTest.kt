/*
 * Checks CapturaJson in both directions: writing a CapturaPuesto to a JSONObject and reading it
 * back, plus its readers for the server's saved, conversation and proposal replies. A nearly
 * complete fixture is written, turned into text and parsed again, so equality after the round trip
 * covers every filled key. The other tests show which keys a reader needs, where it throws
 * JSONException, and which keys it fills with defaults when they are missing.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.AlcanceViaje
import ai.nordaza.domain.BloqueJornadaDraft
import ai.nordaza.domain.CampoTextoCaptura
import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.CondicionesPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.CorreccionOrtografica
import ai.nordaza.domain.DiaSemana
import ai.nordaza.domain.DuracionViajes
import ai.nordaza.domain.FlujoCaptura
import ai.nordaza.domain.FormacionCaptura
import ai.nordaza.domain.FrecuenciaHorasExtra
import ai.nordaza.domain.FrecuenciaViajes
import ai.nordaza.domain.FuenteTextoCaptura
import ai.nordaza.domain.FuncionCaptura
import ai.nordaza.domain.NivelAcademico
import ai.nordaza.domain.NivelRequisito
import ai.nordaza.domain.PeriodicidadSalario
import ai.nordaza.domain.PropuestaTextoCaptura
import ai.nordaza.domain.RangoEdad
import ai.nordaza.domain.RequisitoLicencia
import ai.nordaza.domain.RequisitoVehiculo
import ai.nordaza.domain.RequisitoViaje
import ai.nordaza.domain.RequisitoVisa
import ai.nordaza.domain.SalarioCaptura
import ai.nordaza.domain.TipoCompensacion
import ai.nordaza.domain.TipoResultadoConversacionCaptura
import ai.nordaza.domain.TipoVehiculo
import android.app.Application
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The capture draft as it is sent to and read back from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class C1CapturaJsonTest {
    /**
     * Every section is set, and several nullable slots hold null (a function's last value, the
     * travel requirement's third value, descripcionSimplificadaPropuesta), so the round trip also
     * checks that nulls come back as nulls.
     */
    private val completo = CapturaPuesto(
        puestoId = "p1", organizacionId = "o1", revision = 7, nombre = "Analista",
        contexto = ContextoCaptura("Nordaza", "Software", "Breve", "Propósito", "Honduras", listOf("Honduras", "México")),
        objetivo = "Analizar", experienciaObjetivo = 2, responsabilidad = 4,
        funciones = listOf(FuncionCaptura("f1", "Reportes", "Excel", 3), FuncionCaptura("f2", "Datos", "", null)),
        formacion = FormacionCaptura(NivelAcademico.TECNICO_MEDIO, NivelAcademico.MAESTRIA, "Economía"),
        jornada = listOf(BloqueJornadaDraft(setOf(DiaSemana.LUNES, DiaSemana.MARTES), 480, 1020)),
        salario = SalarioCaptura(BigDecimal("1500.50"), BigDecimal("2000"), "HNL", PeriodicidadSalario.QUINCENAL),
        condiciones = CondicionesPuesto(
            setOf(TipoCompensacion.BASE, TipoCompensacion.COMISIONES),
            RequisitoViaje(NivelRequisito.INDISPENSABLE, AlcanceViaje.AMBOS, null),
            RequisitoVisa(NivelRequisito.DESEABLE, listOf("Estados Unidos")),
            RequisitoLicencia(NivelRequisito.INDISPENSABLE, "B"),
            RequisitoVehiculo(NivelRequisito.DESEABLE, TipoVehiculo.OTRO, "Camión"),
            null, "Turnos", "Uniforme", RangoEdad(18, 40),
        ),
        camposEditadosManualmente = setOf("OBJETIVO", "FUNCION:f1"),
        fuentesTexto = listOf(FuenteTextoCaptura("OBJETIVO", "prop-1", "Analizar", "analizar datos")),
        relato = "Necesito a alguien",
        flujo = FlujoCaptura(
            paso = "FUNCION:f1", resumenNecesidad = "Resumen", objetivoPropuesto = "Analizar", necesidadConfirmada = true,
            aclaraciones = listOf("¿Qué?"), aclaracionActual = 1,
            propuestasPendientes = listOf(PropuestaTextoCaptura("prop-2", CampoTextoCaptura.FUNCION, "Reportes", "relato", "f1")),
            funcionesRevisadas = setOf("f1"), detallesRevisados = setOf("f2"), horarioRelato = "L a V", horarioConfirmado = true,
            respuestaActual = "x", correccionesOrtograficas = listOf(
                CorreccionOrtografica("OBJETIVO", CampoTextoCaptura.OBJETIVO, null, "Analisar", "Analizar", "ORTOGRAFIA"),
            ),
            ortografiaRevisada = true, huellaOrtografia = "ab", observacionesRevisadas = true, historialPasos = listOf("NOMBRE"),
            metodologiaExplicada = true, observacionesElegidas = false, horarioPorDefecto = true,
            incluirOrganizacionEnRevision = true, revisionOrganizacionId = "rev-org", funcionesSeleccionadas = listOf("f1"),
            heroImageRevisada = true, revisionFinalPresentada = true, descripcionSimplificadaPropuesta = null,
        ),
        jornadaTentativa = true, minutosSemanalesContrato = 2400, versionCaptura = 9,
        frecuenciaViajes = FrecuenciaViajes.MENSUAL_1_A_3, horasExtra = FrecuenciaHorasExtra.OTRO, horasExtraDetalle = "Cierres",
        duracionViajes = DuracionViajes.UNA_SEMANA, descripcionSimplificada = true,
    )

    /**
     * Goes through toString and a fresh parse, so the test covers what the JSON text carries, not
     * just the JSONObject in memory.
     */
    private fun idaYVuelta(d: CapturaPuesto) = CapturaJson.read(JSONObject(CapturaJson.write(d).toString()))

    @Test
    fun aFullDraftSurvivesTheRoundTripIncludingAmountsAndThreeStateFlags() {
        assertEquals(completo, idaYVuelta(completo))
        // The minimum salary comes back as the text 1500.50, with its trailing zero kept.
        assertEquals("1500.50", CapturaJson.write(completo).getJSONObject("salario").getString("minimo"))
        // Three-state flags: observacionesElegidas goes from false in the fixture to null here,
        // and descripcionSimplificadaPropuesta from null to false; both values must survive the
        // round trip.
        val otraEleccion = completo.copy(flujo = completo.flujo.copy(observacionesElegidas = null, descripcionSimplificadaPropuesta = false))
        assertEquals(otraEleccion, idaYVuelta(otraEleccion))
        // An old draft leaves out the later keys and still reads back the same.
        val antiguo = CapturaPuesto(puestoId = "p1", organizacionId = "o1", nombre = "N", versionCaptura = 3)
        // Checked on the written object: for this minimal draft, write omits both keys rather than
        // writing their default values.
        val escrito = CapturaJson.write(antiguo)
        assertFalse(escrito.has("descripcionSimplificada"))
        assertFalse(escrito.getJSONObject("flujo").has("revisionFinalPresentada"))
        assertEquals(antiguo, idaYVuelta(antiguo))
    }

    @Test
    fun readingRequiresTheCoreKeysAndDefaultsTheRest() {
        // The smallest object read accepts: ids, revision, name and empty sections.
        val minimo = JSONObject(
            """{"puestoId":"p","organizacionId":"o","revision":1,"nombre":"N","contexto":{},"formacion":{},
            "salario":{},"funciones":[],"jornada":[]}""",
        )
        val leido = CapturaJson.read(minimo)
        // A missing versionCaptura reads as 1, missing condiciones as an empty CondicionesPuesto,
        // and a missing flujo leaves observacionesElegidas null.
        assertEquals(1, leido.versionCaptura)
        assertEquals(CondicionesPuesto(), leido.condiciones)
        assertNull(leido.flujo.observacionesElegidas)
        // jornada is required: without it, read throws JSONException.
        minimo.remove("jornada")
        assertThrows(JSONException::class.java) { CapturaJson.read(minimo) }
    }

    @Test
    fun savedResponsesReadConfirmationAndPendingFields() {
        val data = CapturaJson.write(completo)
        // A saved response with no revisionConfirmada reads as null, with no assistant key as
        // false, and each pending entry yields its campo, or an empty string when campo is
        // missing.
        val sinConfirmar = CapturaJson.guardada(
            JSONObject().put("data", data).put("pendientes", org.json.JSONArray("""[{"campo":"ORTOGRAFIA"},{}]""")),
        )
        assertNull(sinConfirmar.revisionConfirmada)
        assertFalse(sinConfirmar.asistenteDisponible)
        assertEquals(listOf("ORTOGRAFIA", ""), sinConfirmar.pendientesServidor)
        // A revisionConfirmada of 7 is read as a Long, and contextoActual is parsed into a
        // context.
        val confirmada = CapturaJson.guardada(
            JSONObject().put("data", data).put("revisionConfirmada", 7).put("contextoActual", JSONObject().put("nombreOrganizacion", "Otra")),
        )
        assertEquals(7L, confirmada.revisionConfirmada)
        assertEquals("Otra", confirmada.contextoActual?.nombreOrganizacion)
    }

    @Test
    fun conversationAndProposalRepliesNeedTheirIdentifyingKeys() {
        // REVISAR_HORARIO reply: the day list and the minute bounds become a BloqueJornadaDraft,
        // and a JSON null for minutosSemanalesContrato reads as null.
        val conversacion = CapturaJson.conversacion(
            JSONObject("""{"puestoId":"p","organizacionId":"o","revisionBase":3,"tipoResultado":"REVISAR_HORARIO",
            "jornada":[{"dias":["SABADO"],"entradaMinuto":480,"salidaMinuto":720}],"minutosSemanalesContrato":null}"""),
        )
        assertEquals(TipoResultadoConversacionCaptura.REVISAR_HORARIO, conversacion.tipoResultado)
        assertEquals(listOf(BloqueJornadaDraft(setOf(DiaSemana.SABADO), 480, 720)), conversacion.jornada)
        assertNull(conversacion.minutosSemanalesContrato)
        // Without revisionBase the conversation reader throws, even though the other keys are
        // present.
        assertThrows(JSONException::class.java) {
            CapturaJson.conversacion(JSONObject("""{"puestoId":"p","organizacionId":"o","tipoResultado":"ACLARAR"}"""))
        }
        // Proposals are stricter: the narrative and the ambiguities must be present.
        assertThrows(JSONException::class.java) {
            // revisionBase and an empty propuestas list are present, yet reading still throws.
            CapturaJson.propuestas(JSONObject("""{"puestoId":"p","organizacionId":"o","revisionBase":3,"propuestas":[]}"""))
        }
    }
}
