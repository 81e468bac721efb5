/*
 * Tests for the interview agenda. validarAgenda checks a draft schedule against a fixed "now",
 * optionally against the previous plan, and returns the slot count with an optional error.
 * textoInvitacion, enlaceWhatsApp and telefonoInvitacion build the invitation message and its
 * WhatsApp link. errorAgenda maps failed saves to messages. The last test runs
 * AgendaEntrevistasController against a fake repository whose save loses a version race, then
 * checks what the controller keeps and discards.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The interview agenda: validation of the schedule, the WhatsApp invitation and the save errors. */
class D2AgendaTest {
    private val zona = "America/Tegucigalpa"
    /**
     * All validations pass this instant as now, so dates in early March 2030 are the future.
     */
    private val ahora = Instant.parse("2030-03-01T12:00:00Z")
    /**
     * The ids have a UUID form because the booking link must contain both of them.
     */
    private val proceso = "11111111-1111-1111-1111-111111111111"
    private val aplicacion = "22222222-2222-2222-2222-222222222222"
    /**
     * A one-hour range on 2030-03-05, four days after the fixed now.
     */
    private val manana = RangoEntrevista("2030-03-05", "09:00", "10:00")

    /**
     * An in-person draft with 30-minute interviews, an address and no meeting link.
     */
    private fun presencial(vararg rangos: RangoEntrevista) =
        BorradorAgenda(zona, 30, "PRESENCIAL", "Colonia Palmira, Tegucigalpa", "", rangos.toList())

    /**
     * The default booking link contains both the process id and the application id. The exception
     * test swaps one of them to break it.
     */
    private fun invitado(enlace: String = "https://app.empleos.example/candidatos/index.html?vista=entrevistas&proceso=$proceso&aplicacion=$aplicacion") =
        InvitadoEntrevista(CandidatoProceso(aplicacion, "Ana", "", "2030-01-01", emptyList()), "+50499998888", enlace, null)

    /**
     * Builds an agenda whose total equals the number of invitees. By default it has a version 1
     * plan and no slots.
     */
    private fun agenda(plan: PlanEntrevistas? = PlanEntrevistas(1, presencial(manana), emptyList()), preseleccionados: List<InvitadoEntrevista> = listOf(invitado())) =
        AgendaEntrevistas(proceso, "Cajero", "Tienda Sol", null, preseleccionados.size, plan, preseleccionados, zonaHoraria = zona)

    @Test
    fun rangesMustBeFutureWithoutOverlapAndCoverEveryCandidate() {
        // One hour of 30-minute interviews gives two slots.
        assertEquals(ValidacionAgenda(2), validarAgenda(presencial(manana), 2, now = ahora))
        // The second range starts at 09:30, before the first ends at 10:00.
        assertEquals(
            "Los rangos de horario no pueden superponerse.",
            validarAgenda(presencial(manana, RangoEntrevista("2030-03-05", "09:30", "11:00")), 1, now = ahora).error,
        )
        // 2030-02-28 is before the fixed now of 2030-03-01.
        assertEquals(
            "Selecciona fechas y horas futuras.",
            validarAgenda(presencial(RangoEntrevista("2030-02-28", "09:00", "10:00")), 1, now = ahora).error,
        )
        // Too few slots still returns the count of 2, alongside the message asking for more time.
        assertEquals(
            ValidacionAgenda(2, "2 espacios para 3 candidatos. Agrega horarios suficientes para todos."),
            validarAgenda(presencial(manana), 3, now = ahora),
        )
    }

    @Test
    fun anExternalOnlineAgendaNeedsOneHttpsLink() {
        // An online agenda with an external platform and no address, so only the meeting link is
        // left to validate.
        val enLinea = presencial(manana).copy(modalidad = "EN_LINEA", direccion = "", plataformaVideo = "EXTERNA")
        // A plain http link is refused.
        assertEquals(
            "Indica un enlace HTTPS válido para la reunión.",
            validarAgenda(enLinea.copy(enlaceReunion = "http://meet.example/sala"), 1, now = ahora).error,
        )
        // A link pasted twice in a row counts as one.
        assertNull(validarAgenda(enLinea.copy(enlaceReunion = "https://meet.example/salahttps://meet.example/sala"), 1, now = ahora).error)
    }

    @Test
    fun reservedSlotsKeepTheirSettingsAndTheirHours() {
        // 15:00 UTC is 09:00 in Tegucigalpa, which is six hours behind UTC, so this reserved slot
        // lies inside the manana range.
        val reservado = SlotEntrevista("s1", "2030-03-05T15:00:00Z", "2030-03-05T15:30:00Z", "RESERVADO")
        val previo = PlanEntrevistas(2, presencial(manana), listOf(reservado))
        // Changing the duration from 30 to 45 minutes is refused once a slot is reserved.
        assertEquals(
            "Ya hay entrevistas reservadas. Conserva duración, zona horaria, modalidad y dirección; puedes actualizar el enlace virtual y agregar horarios.",
            validarAgenda(presencial(manana).copy(duracionMinutos = 45), 1, previo, ahora).error,
        )
        // Replacing the range that holds the reserved slot is refused.
        assertEquals(
            "Conserva los horarios que ya tienen una entrevista reservada.",
            validarAgenda(presencial(RangoEntrevista("2030-03-06", "09:00", "10:00")), 1, previo, ahora).error,
        )
        // Keeping the one-hour range (two slots) and adding half an hour (one slot) gives 3.
        assertEquals(ValidacionAgenda(3), validarAgenda(presencial(manana, RangoEntrevista("2030-03-06", "09:00", "09:30")), 1, previo, ahora))
    }

    @Test
    fun theInvitationNamesPositionAndOrganizationAndOpensWhatsApp() {
        // The text opens with the position and organization and ends with the time zone.
        val texto = textoInvitacion(agenda(), invitado())
        assertTrue(texto, texto.startsWith("Has sido preseleccionado para el proceso de entrevista de la plaza Cajero en Tienda Sol. "))
        assertTrue(texto.endsWith("Zona horaria: $zona."))
        val enlace = enlaceWhatsApp(agenda(), invitado())
        // The phone's leading plus is dropped in the wa.me path, and the message travels
        // URL-encoded after text=.
        assertTrue(enlace.startsWith("https://wa.me/50499998888?text="))
        assertEquals(texto, URLDecoder.decode(enlace.substringAfter("?text="), "UTF-8"))
        // A booking link for another application, or a phone that is not international digits,
        // never reaches WhatsApp.
        assertThrows(IllegalArgumentException::class.java) {
            // Putting the process id where the application id belongs makes the link point at
            // another application, and the text is refused.
            textoInvitacion(agenda(), invitado(invitado().enlaceReserva.replace(aplicacion, proceso)))
        }
        // A local number without the plus and country code gives null; an international one comes
        // back unchanged.
        assertNull(telefonoInvitacion("9999-8888"))
        assertEquals("+50499998888", telefonoInvitacion("+50499998888"))
    }

    @Test
    fun errorCodesAreReadFromTheResponseBody() {
        // The error code in the response body selects the specific message.
        assertEquals(
            "Los rangos no pueden superponerse.",
            errorAgenda(CapturaHttpException(409, """{"code":"interview_ranges_overlap"}""")),
        )
        // A 422 with no code falls back to a general message about the schedule fields.
        assertEquals("Revisa la zona horaria, fechas, horas y lugar de las entrevistas.", errorAgenda(CapturaHttpException(422, "{}")))
    }

    @Test
    fun aConflictReloadsTheAgendaKeepsTheDraftAndDropsTheRequest() {
        // An in-memory journal, so the test can check whether the pending request was kept.
        val journal = DiarioAgenda()
        var servidor = agenda()
        // The fake repository serves the current server agenda. Saving first moves the server to
        // plan version 2 and then fails with a 409 version conflict, as if another person had
        // saved in between.
        val repository = object : ProcesosRepositoryD2() {
            override fun agenda(procesoId: String) = servidor
            override fun programar(solicitud: SolicitudAgenda): AgendaEntrevistas {
                servidor = agenda(PlanEntrevistas(2, presencial(manana), emptyList()))
                throw CapturaHttpException(409, """{"code":"interview_plan_version_conflict"}""")
            }
        }
        // The executor runs each task on the calling thread, so abrir and guardar have finished
        // before the next line runs.
        val controller = AgendaEntrevistasController(repository, journal, Executor { it.run() }, { true }, {}, {})
        controller.abrir(proceso)
        // The controller validates against the real clock, so the new range is a week ahead.
        val cambiado = presencial(RangoEntrevista(LocalDate.now(ZoneId.of(zona)).plusDays(7).toString(), "09:00", "10:00"))
        controller.editar(cambiado)
        controller.guardar()
        // After the conflict the controller reloads version 2 and keeps the edited ranges, still
        // in edit mode. It drops the pending request from both its state and the journal.
        val estado = controller.state!!
        assertEquals("Otra persona actualizó la agenda. Revisa los horarios actuales antes de guardar tus cambios.", estado.error)
        assertEquals("Actualizamos el estado del servidor y conservamos tus cambios para revisarlos.", estado.aviso)
        assertEquals(2L, estado.agenda?.plan?.version)
        assertEquals(cambiado.rangos, estado.borrador.rangos)
        assertNull(estado.pendiente)
        assertTrue(estado.editando)
        assertNull(journal.guardado)
    }
}

/**
 * Holds at most one request and ignores procesoId, which is enough for a test that uses a single
 * process.
 */
private class DiarioAgenda : AgendaJournal {
    var guardado: SolicitudAgenda? = null
    override fun leer(procesoId: String) = guardado
    override fun guardar(value: SolicitudAgenda) { guardado = value }
    override fun limpiar(procesoId: String) { guardado = null }
}

/** Every call a test does not override fails loudly. */
internal abstract class ProcesosRepositoryD2 : ProcesosRepository {
    override fun listar(): List<ProcesoResumen> = error("unused")
    override fun vacantes(): List<VacanteResumen> = error("unused")
    override fun preparar(vacanteId: String): VacanteGuardada = error("unused")
    override fun enviar(solicitud: SolicitudProceso): ProcesoResumen = error("unused")
    override fun candidatos(procesoId: String): CandidatosProceso = error("unused")
    override fun perfil(procesoId: String, aplicacionId: String): DetalleCandidatoProceso = error("unused")
}
