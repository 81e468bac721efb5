/*
 * Checks the structured interview at two levels. The first is the pure route and rating rules of
 * SesionEntrevista and BorradorEntrevista. The second is EntrevistaEstructuradaController saving
 * through a ProcesosRepositoryD2 subclass and a journal. The sesion fixture declares five steps,
 * and estado wraps it in a loaded state whose draft sits on a chosen step, so navigation and
 * continue checks need no controller. The controller tests pass an Executor that runs each task on
 * the calling thread, so the state is settled when every call returns. Servidor either applies the
 * saved draft at expectedVersion plus one or, once conflicto is set, answers HTTP 409, and Diario
 * keeps the single recovery copy the controller writes.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The structured interview: its route of steps, ratings 1-4, finalize and reopen, version conflicts. */
@RunWith(RobolectricTestRunner::class)
class D2EntrevistaEstructuradaTest {
    /**
     * Process and application ids used by the fixture, by estado and by every abrir call; Servidor
     * ignores them and returns its one session whatever ids it gets.
     */
    private val p = "11111111-1111-1111-1111-111111111111"
    private val a = "22222222-2222-2222-2222-222222222222"
    /**
     * Fixture at version 4, in BORRADOR on BIENVENIDA. TELEFONO_ANTERIOR names TELEFONO as its
     * main field, and AUTORIZA_REF belongs to capability c1. The scale holds 1 to 4. Of the five
     * declared steps, VERIFICACION_AUTORIZA_REF is the one the route drops.
     */
    private val sesion = SesionEntrevista(
        p, a, 4, "BORRADOR", "BIENVENIDA", "Cajero", "Tienda Sol", "Ana",
        ReservaEstructurada("r1", "2030-03-05T15:00:00Z", "2030-03-05T15:30:00Z", "America/Tegucigalpa"),
        IntroduccionEntrevista(listOf("¿Cómo llegaste?"), "Tienda de barrio", "Atiende la caja"),
        listOf(
            DatoVerificacionEntrevista("TELEFONO", "Teléfono", "+50499998888"),
            DatoVerificacionEntrevista("TELEFONO_ANTERIOR", "Teléfono anterior", "+50411112222", campoPrincipal = "TELEFONO"),
            DatoVerificacionEntrevista("AUTORIZA_REF", "Autoriza referencia", "Sí", capacidadId = "c1"),
        ),
        listOf(CapacidadEntrevista("c1", "ref", "Manejo de caja", 3, "Avanzado", "Súper Uno", "¿Cómo cuadras la caja?")),
        (1..4).map { OpcionEvaluacionEntrevista(it, "Nivel $it") },
        listOf(
            PasoEntrevista("BIENVENIDA", "INTRODUCCION", "Bienvenida"),
            PasoEntrevista("VERIFICACION_TELEFONO", "DATO", "Teléfono", campo = "TELEFONO"),
            PasoEntrevista("VERIFICACION_AUTORIZA_REF", "DATO", "Referencia", campo = "AUTORIZA_REF"),
            PasoEntrevista("CAPACIDAD_c1", "CAPACIDAD", "Caja", capacidadId = "c1"),
            PasoEntrevista("CIERRE", "CIERRE", "Cierre"),
        ),
        "", null, ResultadoEntrevista(null, 0, 1), emptyList(),
    )

    /**
     * Builds a loaded state (cargando false) from the fixture with the draft moved to paso. The
     * default draft comes from sesion.borrador(), and passing another draft lets a test place a
     * rated draft on a step.
     */
    private fun estado(paso: String, borrador: BorradorEntrevista = sesion.borrador()) =
        EstadoEntrevistaEstructurada(p, a, cargando = false, sesion = sesion, borrador = borrador.copy(pasoActual = paso))

    @Test
    fun theRouteSkipsDataShownInsideACapabilityAndARatingIsNeededToContinue() {
        // Worked route: VERIFICACION_AUTORIZA_REF is left out because AUTORIZA_REF carries
        // capacidadId c1, so four of the five declared steps remain, in declaration order.
        assertEquals(listOf("BIENVENIDA", "VERIFICACION_TELEFONO", "CAPACIDAD_c1", "CIERRE"), sesion.pasosRecorrido().map { it.id })
        // An earlier answer's step is shown in its main field's step, a capability's data in the capability.
        assertEquals("VERIFICACION_TELEFONO", sesion.pasoCanonico("VERIFICACION_TELEFONO_ANTERIOR"))
        assertEquals("CAPACIDAD_c1", sesion.pasoCanonico("VERIFICACION_AUTORIZA_REF"))
        // Next from the telephone step lands on the capability step and skips the dropped
        // reference step.
        assertEquals("CAPACIDAD_c1", estado("VERIFICACION_TELEFONO").siguiente())
        // The first step of the route has no previous one, so anterior yields null.
        assertNull(estado("BIENVENIDA").anterior())
        // A capability step with no rating in the draft blocks continuing.
        assertFalse(estado("CAPACIDAD_c1").puedeContinuar())
        // Rating 4 with empty notes is enough, so observations are not needed to move on.
        assertTrue(estado("CAPACIDAD_c1", sesion.borrador().evaluar("c1", 4, "")).puedeContinuar())
        // Values outside the 1 to 4 scale, 5 above and 0 below, are refused as soon as evaluar
        // applies them to the draft.
        assertThrows(IllegalArgumentException::class.java) { sesion.borrador().evaluar("c1", 5, "") }
        assertThrows(IllegalArgumentException::class.java) { sesion.borrador().evaluar("c1", 0, "") }
    }

    @Test
    fun theServerScaleMustBeExactlyOneToFour() {
        // Builds a minimal session payload with one CIERRE step and a scale holding every value of
        // escala, each labelled N followed by the value.
        fun json(escala: IntRange) = JSONObject()
            .put("procesoId", p).put("aplicacionId", a).put("version", 1).put("estado", "BORRADOR").put("pasoActual", "CIERRE")
            .put("nombrePuesto", "Cajero").put("nombreOrganizacion", "Tienda Sol").put("nombreCandidato", "Ana")
            .put("reserva", JSONObject().put("reservaId", "r1").put("inicio", "i").put("fin", "f").put("zonaHoraria", "America/Tegucigalpa"))
            .put("introduccion", JSONObject().put("rompehielo", JSONArray()).put("resumenEmpresa", "").put("resumenPuesto", ""))
            .put("verificaciones", JSONArray()).put("capacidades", JSONArray())
            .put("escala", JSONArray(escala.map { JSONObject().put("valor", it).put("etiqueta", "N$it") }))
            .put("pasos", JSONArray().put(JSONObject().put("id", "CIERRE").put("tipo", "CIERRE").put("titulo", "Cierre")))
        // A scale of exactly 1..4 parses, and its values keep their order.
        assertEquals(listOf(1, 2, 3, 4), EntrevistaEstructuradaJson.sesion(json(1..4)).escala.map { it.valor })
        // 0..6 gives seven values, including 0, 5 and 6, and parsing throws instead of keeping the
        // extra levels.
        assertThrows(IllegalArgumentException::class.java) { EntrevistaEstructuradaJson.sesion(json(0..6)) }
    }

    @Test
    fun finalizingSavesTheClosingStepAndReopeningReturnsToTheWelcome() {
        val servidor = Servidor(sesion)
        val journal = Diario()
        // The Executor runs each task inline, so the state is final after abrir, editar or guardar
        // returns; the remaining lambda arguments are fixed to true and to no-ops.
        val controller = EntrevistaEstructuradaController(servidor, journal, Executor { it.run() }, { true }, {}, {})
        controller.abrir(p, a)
        // Rating 3 with a note goes into the controller's draft before the save.
        controller.editar(controller.state!!.borrador.evaluar("c1", 3, "Cuadra a diario"))
        // Servidor copies the draft's estado, so the FINALIZADA checked below must come from the
        // draft the controller sends with CIERRE.
        controller.guardar("CIERRE", finalizar = true)
        val finalizada = controller.state!!
        assertEquals("La entrevista quedó finalizada y guardada.", finalizada.aviso)
        assertEquals("FINALIZADA", finalizada.sesion?.estado)
        // The rating reaches the session because Servidor copies each matching evaluation onto its
        // capability.
        assertEquals(3, finalizada.sesion?.capacidades?.single()?.calificacion)
        // No recovery copy is left in the journal after the successful save.
        assertNull(journal.guardada)
        // Reopening goes through another save: the reply is BORRADOR with the step reset to
        // BIENVENIDA, and the notice is the ordinary progress one.
        controller.reabrir()
        val reabierta = controller.state!!
        assertEquals("BORRADOR", reabierta.sesion?.estado)
        assertEquals("BIENVENIDA", reabierta.borrador.pasoActual)
        assertEquals("El avance quedó guardado.", reabierta.aviso)
    }

    @Test
    fun aVersionConflictOffersBothVersionsAndKeepingMineRebasesOnTheServer() {
        val servidor = Servidor(sesion)
        val journal = Diario()
        val controller = EntrevistaEstructuradaController(servidor, journal, Executor { it.run() }, { true }, {}, {})
        controller.abrir(p, a)
        controller.editar(controller.state!!.borrador.evaluar("c1", 2, "Mi nota"))
        // Another session's save moves the server to version 6 with different notes, while the
        // controller still holds version 4.
        servidor.actual = sesion.copy(version = 6, observacionesGenerales = "Otra sesión")
        // From here on, every save throws 409 with interview_version_conflict.
        servidor.conflicto = true
        controller.guardar()
        val conflicto = controller.state!!
        assertEquals("La entrevista cambió en otra sesión. Conservamos tus respuestas; elige qué versión continuar antes de guardar.", conflicto.error)
        // The conflict carries version 6, which can only come from re-reading the repository after
        // the refusal, while the user's rating stays in the draft.
        assertEquals(6L, conflicto.conflicto?.version)
        // No pending save is kept while the user has to choose a version.
        assertNull(conflicto.pendiente)
        // Servidor still refuses saves, yet the resolved state has no conflict: it sits at version
        // 6 and keeps the draft's own rating and note.
        controller.resolverConflicto(conservar = true)
        val resuelto = controller.state!!
        assertNull(resuelto.conflicto)
        assertEquals(6L, resuelto.sesion?.version)
        assertEquals(EvaluacionEntrevista("c1", 2, "Mi nota"), resuelto.borrador.evaluaciones.single())
        // The recovery copy now names version 6 as its base, so a later save expects the server's
        // current version.
        assertEquals(6L, journal.guardada?.version)
    }

    /** Keeps one session; a save answers with the draft applied at the next version. */
    private class Servidor(var actual: SesionEntrevista) : ProcesosRepositoryD2() {
        /**
         * When set, each save is refused with a 409 before the session changes.
         */
        var conflicto = false
        override fun entrevistaEstructurada(procesoId: String, aplicacionId: String) = actual
        override fun guardarEntrevistaEstructurada(solicitud: SolicitudEstructurada): SesionEntrevista {
            if (conflicto) throw CapturaHttpException(409, """{"code":"interview_version_conflict"}""")
            val b = solicitud.borrador
            // Applies the draft as a successful save: the version becomes expectedVersion plus one
            // (4 gives 5), and estado, step and general notes come from the draft. Each capability
            // takes the rating and notes of the evaluation with its id, and keeps its own values
            // when the draft has none.
            actual = actual.copy(
                version = solicitud.expectedVersion + 1, estado = b.estado, pasoActual = b.pasoActual,
                observacionesGenerales = b.observacionesGenerales,
                capacidades = actual.capacidades.map { c ->
                    b.evaluaciones.firstOrNull { it.capacidadId == c.capacidadId }?.let { c.copy(calificacion = it.calificacion, observaciones = it.observaciones) } ?: c
                },
            )
            return actual
        }
    }

    /**
     * A one-slot journal that ignores the process and application keys: leer returns whatever was
     * saved last, and limpiar empties the slot.
     */
    private class Diario : EntrevistaEstructuradaJournal {
        var guardada: RecuperacionEstructurada? = null
        override fun leer(proceso: String, aplicacion: String) = guardada
        override fun guardar(value: RecuperacionEstructurada) { guardada = value }
        override fun limpiar(proceso: String, aplicacion: String) { guardada = null }
    }
}
