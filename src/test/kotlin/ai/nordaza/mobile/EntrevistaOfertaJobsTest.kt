/*
 * Runs whole user journeys through MainActivity under Robolectric. Each test signs in, taps views
 * by their test tags through Host, and checks both the screen text and the records kept by
 * StandInServer.shared, which every new test instance resets. proceso seeds an organization, a
 * confirmed position with two functions, a two-place vacancy and two selected applicants. The
 * other helpers act as other parties, such as a second manager saving the agenda, the candidate
 * booking over HTTP and another session finishing an interview, or read what the app sent out as
 * WhatsApp intents and WebView replies. The tests follow the hiring flow in order: agenda,
 * invitations, follow-up, interview, results, offer and video room.
 */
package ai.nordaza.mobile

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Host
import standin.Procesos
import standin.StandInServer

/** Interview, offer and video jobs, run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EntrevistaOfertaJobsTest {
    /**
     * JUnit creates a new instance for each test method, so this reset gives each test an empty
     * shared server.
     */
    private val server = StandInServer.shared.reset()
    private val madrid = ZoneId.of("Europe/Madrid")
    /**
     * The agenda day lies ten days ahead in the process's zone, keeping every range in the future
     * until i3 moves the clock 11 days forward.
     */
    private val dia = LocalDate.now(madrid).plusDays(10)

    /** A process of a welding vacancy in Sevilla with Marta and José selected for interview. */
    private fun proceso(): Procesos.Proceso {
        // The organization belongs to the subject sub-ana, whose notices i3 reads after a booking.
        val org = server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR").also {
            server.organizaciones.completarPerfil(it.id, "Reparación de vehículos", listOf("España"))
        }.id
        // The position is confirmed with its two functions in this order, and funciones() returns
        // their ids in that order, which the ratings and i4's destructuring rely on.
        val puesto = server.puestos.crear(org, "Soldador").also {
            server.puestos.confirmar(it.id, "Reparar vehículos.", listOf("Diagnosticar averías.", "Soldar piezas."))
        }
        val taller = server.organizaciones.agregarNodo(org, "SUCURSAL_UBICACION", "Taller Centro").apply {
            ubicacion = JSONObject().put("pais", "España").put("ciudad", "Sevilla").put("region", "Andalucía")
                .put("latitud", 37.39).put("longitud", -5.98)
        }
        // Two places; launching returns the process that the helpers and the assertions read.
        val p = server.procesos.lanzar(server.vacantes.guardar(org, puesto.id, taller.id, plazas = 2).id)
        // Each applicant claims experience 3 and 2 on the two functions, immediate availability
        // and one reference that authorizes contact. Each is then marked selected at selection
        // version 1, which the agenda counts as preselected.
        listOf("Marta Ruiz" to "+34 600 111 222", "José Gil" to "+34 600 333 444").forEach { (nombre, telefono) ->
            val funciones = p.vacante.descripcion.getJSONArray("funciones")
            server.procesos.aplicar(p.id, JSONObject().put("nombre", nombre).put("email", nombre.substringBefore(' ').lowercase() + "@correo.example")
                .put("telefono", telefono).put("ciudad", "Sevilla").put("aspiracionSalarial", "1300")
                .put("experiencia", JSONObject().put(funciones.getJSONObject(0).getString("id"), 3).put(funciones.getJSONObject(1).getString("id"), 2))
                .put("disponibilidad", JSONObject().put("tipo", "INMEDIATA"))
                .put("referencias", JSONArray().put(JSONObject().put("lugar", "Talleres Sur").put("nombreJefe", "Luis").put("autoriza", true))))
                .apply { seleccionado = true; versionSeleccion = 1 }
        }
        return p
    }

    /**
     * Reads the function ids in declared order.
     */
    private fun Procesos.Proceso.funciones() = vacante.descripcion.getJSONArray("funciones").let { f -> (0 until f.length()).map { f.getJSONObject(it).getString("id") } }

    /**
     * Finds the application by the candidate's name; single fails the test if the name is missing
     * or repeated.
     */
    private fun Procesos.Proceso.app(nombre: String) = aplicaciones.values.single { it.candidato.datos.getString("nombre") == nombre }.id

    /** The agenda another manager saves: [rangos] as (start, end) on [dia]. */
    private fun agenda(p: Procesos.Proceso, modalidad: String, vararg rangos: Pair<String, String>) = JSONObject()
        .put("zonaHoraria", "Europe/Madrid").put("duracionMinutos", 60).put("modalidad", modalidad)
        .put("direccion", if (modalidad == "PRESENCIAL") "Calle Feria 12, Sevilla" else "").put("enlaceReunion", "")
        .put("plataformaVideo", if (modalidad == "PRESENCIAL") "EXTERNA" else "DAILY")
        .put("rangos", JSONArray(rangos.map { JSONObject().put("fecha", dia.toString()).put("inicio", it.first).put("fin", it.second) }))
        .put("expectedVersion", p.plan?.version ?: 0L)

    /** The candidate books through the stand-in's portal endpoint, as the candidate portal does. */
    private fun reservar(p: Procesos.Proceso, aplicacion: String): JSONObject {
        // Posts an empty JSON body to the candidate booking endpoint for this process and
        // application.
        val c = URI("https://api.service.example/stand-in/procesos/${p.id}/candidatos/$aplicacion/reserva").toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("{}".toByteArray()) }
        // Below status 300 the body comes from inputStream, otherwise from errorStream, so a
        // refused booking still yields its JSON and i3 can read its cause.
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** The text of the WhatsApp message the last started intent carries, and the number it goes to. */
    private fun Host<MainActivity>.whatsapp(): Pair<String, String> = started.last().data!!.let {
        // The last started intent must point at wa.me; a failure means the tap opened something
        // else.
        assertEquals("wa.me", it.host)
        // The path without its slash is the number, and everything after text= is URL-decoded into
        // the message.
        it.path!!.removePrefix("/") to URLDecoder.decode(it.encodedQuery!!.substringAfter("text="), "UTF-8")
    }

    /** Another session finishes [aplicacion]'s interview with [notas] for the functions and the salary confirmed at 1450. */
    private fun finalizar(p: Procesos.Proceso, aplicacion: String, vararg notas: Int) = server.entrevistas.editarEntrevista(aplicacion) { s ->
        s.estado = "FINALIZADA"
        // Another session marks the interview finished with the salary check confirmed, without
        // going through the app.
        s.actitud = "ENTUSIASMADO"
        s.verificaciones["ASPIRACION_SALARIAL"] = JSONObject().put("verificado", true).put("observaciones", "").put("valorConfirmado", "1450")
        // zip pairs the function ids with the notes in order and drops any surplus on either side,
        // so finalizar(p, a, 3, 4) rates the first function 3 and the second 4.
        p.funciones().zip(notas.toList()).forEach { (id, n) -> s.evaluaciones[id] = JSONObject().put("calificacion", n).put("observaciones", "") }
    }

    /** The WebView the video room loaded in. */
    private fun Host<MainActivity>.web(): WebView {
        // Walks the view tree depth-first and collects every WebView.
        fun webs(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webs(g.getChildAt(it)) } }.orEmpty()
        // single fails unless exactly one WebView is on screen, so the room must be open.
        return webs(activity.window.decorView).single()
    }

    /** The video page posts a message to the app, as its script does, and gets the app's reply. */
    private fun Host<MainActivity>.pagina(action: String, body: JSONObject): JSONObject {
        var respuesta: String? = null
        // Wraps the action and body with a fresh requestId in the envelope that the app's message
        // listener reads.
        val mensaje = JSONObject().put("requestId", UUID.randomUUID().toString()).put("action", action).put("body", body).toString()
        // Posts through the NordazaVideoNative listener as the portal origin from the main frame;
        // the assertion fails if the post is not accepted.
        assertTrue(WebViewCompat.postFromPage(web(), "NordazaVideoNative",
            Uri.parse("https://app.portal-entrevistas.example"), mensaje, true) { respuesta = it })
        // The reply arrives through the callback, so the test waits until it has been stored.
        waitUntil("la respuesta a $action") { respuesta != null }
        return JSONObject(respuesta!!)
    }

    /**
     * Launches MainActivity and lets pending work settle before any tap.
     */
    private fun start(): Host<MainActivity> = Host(MainActivity::class.java).settle()
    /**
     * Tapping login-iniciar signs in; every journey starts here.
     */
    private fun signedIn(): Host<MainActivity> = start().tap("login-iniciar")
    /**
     * A failure prints the whole view tree next to the missing text.
     */
    private fun Host<MainActivity>.assertText(text: String) = apply { assertTrue("'$text' missing\n${tree()}", hasText(text)) }

    /** Picks [fecha] in the date picker that [tag] opens, as a finger on the dialog would. */
    private fun Host<MainActivity>.fecha(tag: String, fecha: LocalDate) = tap(tag).apply {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(fecha.year, fecha.monthValue - 1, fecha.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // DatePickerDialog counts months from zero, hence monthValue - 1 above; settling
        // afterwards lets the screen show the chosen date.
        settle()
    }

    /**
     * Sets the hour with minute zero and confirms, as fecha does for dates.
     */
    private fun Host<MainActivity>.hora(tag: String, hora: Int) = tap(tag).apply {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hora, 0) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun i1SchedulesTheAgendaWithPickersRefusesOverlapsAndAConflict() {
        val p = proceso()
        // With a 45-minute duration, a first range of 10 to 13 and a second of 12 to 14 on the
        // same day overlap by an hour and are refused.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").assertText("2 preseleccionados para entrevista")
            .tap("proceso-agenda-${p.id}").assertText("Europe/Madrid")
            .tap("agenda-duracion-45").type("agenda-direccion", "Calle Feria 12, Sevilla")
            .tap("agenda-agregar-rango").fecha("agenda-fecha-0", dia).hora("agenda-inicio-0", 10).hora("agenda-fin-0", 13)
            .tap("agenda-agregar-rango").fecha("agenda-fecha-1", dia).hora("agenda-inicio-1", 12).hora("agenda-fin-1", 14)
            .assertText("Los rangos de horario no pueden superponerse.")
        // Moving the second range to 16 to 18 gives 180 / 45 = 4 plus 120 / 45 = 2, the 6 spaces
        // shown for 2 candidates, and the save stores them in the plan.
        host.hora("agenda-inicio-1", 16).hora("agenda-fin-1", 18).assertText("6 espacios · 2 candidatos").tap("agenda-guardar")
            .assertText("Los horarios quedaron guardados. Ya puedes preparar las invitaciones.")
            .assertText("6 espacios disponibles · 2 candidatos sin reserva")
        // The server's plan holds exactly those six slots.
        assertEquals(6, p.plan!!.slots.size)
        // Another manager adds a range meanwhile: the stale save is refused and the draft kept.
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "13:00", "16:00" to "18:00", "18:00" to "20:00")
            .put("duracionMinutos", 45))
        // This edit starts from the version loaded before the other manager's save, so it is
        // refused. A link without https is refused first, and the second save after the conflict
        // notice is accepted.
        host.tap("agenda-editar").tap("agenda-duracion-60").tap("agenda-modalidad-EN_LINEA").tap("agenda-plataforma-EXTERNA")
            .type("agenda-enlace", "meet.example/soldador").assertText("Indica un enlace HTTPS válido para la reunión.")
            .type("agenda-enlace", "https://meet.example/soldador").tap("agenda-guardar")
            .assertText("Otra persona actualizó la agenda. Revisa los horarios actuales antes de guardar tus cambios.")
            .tap("agenda-guardar").assertText("Los horarios quedaron guardados.").assertText("60 minutos · En línea")
            .assertText("https://meet.example/soldador")
        // Three accepted saves leave the plan at version 3: the app's first save, the other
        // manager's, and the retried one.
        assertEquals(3L, p.plan!!.version)
        // The stored draft holds the retried edit of 60 minutes, online and external, not the
        // other manager's 45 minutes in person.
        assertEquals("60 EN_LINEA EXTERNA", p.plan!!.borrador.let { "${it.getInt("duracionMinutos")} ${it.getString("modalidad")} ${it.getString("plataformaVideo")}" })
    }

    @Test
    fun i2InvitesByWhatsAppFromTheAgendaAndTheRanking() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        val jose = p.app("José Gil")
        // A third selected applicant whose phone has no international prefix, so no WhatsApp
        // number can be built for her.
        server.procesos.aplicar(p.id, JSONObject().put("nombre", "Eva Sanz").put("email", "eva@correo.example").put("telefono", "600"))
            .apply { seleccionado = true; versionSeleccion = 1 }
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "13:00"))
        // The agenda warns about that applicant, while the first applicant's button opens
        // WhatsApp.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-agenda-${p.id}")
            .assertText("No hay un número internacional válido disponible para preparar WhatsApp.").tap("agenda-whatsapp-$marta")
        val (numero, texto) = host.whatsapp()
        // The number is digits only, without the plus and spaces the applicant entered.
        assertEquals("34600111222", numero)
        // The invitation names the position and the organization, carries the process and
        // application in its link, and ends with the zone.
        assertTrue(texto, texto.startsWith("Has sido preseleccionado para el proceso de entrevista de la plaza Soldador en Talleres Norte.") &&
            "proceso=${p.id}&aplicacion=$marta" in texto && texto.endsWith("Zona horaria: Europe/Madrid."))
        // No WhatsApp button exists for the applicant without a valid number, so tapping the tag
        // throws.
        assertTrue(runCatching { host.tap("agenda-whatsapp-${p.app("Eva Sanz")}") }.isFailure)
        // The ranking counts all three preselected applicants, and its WhatsApp button invites the
        // second applicant in the same way.
        host.tap("agenda-volver").tap("proceso-candidatos-${p.id}").assertText("Preseleccionados para entrevista (3)")
            .tap("ranking-whatsapp-$jose")
        assertEquals("34600333444", host.whatsapp().first)
        assertTrue("aplicacion=$jose" in host.whatsapp().second)
        // Sending from the ranking raises no stage-update error and asks for no send confirmation.
        assertFalse(host.hasText("No pudimos actualizar las etapas") || host.hasTag("ranking-confirmar-envio"))
    }

    @Test
    fun i3FollowsUpByStageNoShowRescheduleInvitationAndReport() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        val jose = p.app("José Gil")
        // One range from 10 to 12 at the helper's 60 minutes gives two slots, one for each
        // applicant.
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "12:00"))
        reservar(p, marta)
        reservar(p, jose)
        // A second booking by the same applicant is refused with interview_already_booked.
        assertEquals("interview_already_booked", reservar(p, jose).getString("cause"))
        // The booking sends the organization's subject a notice that starts with the candidate's
        // name and the position.
        assertTrue(server.avisos.de("sub-ana").last().texto.startsWith("José Gil reservó su entrevista de Soldador para el "))
        // Ratings 2 and 3 (2 plus the index) give 5 of a possible 8 points, the 62,5% shown below.
        server.entrevistas.editarEntrevista(jose) { s ->
            s.estado = "FINALIZADA"
            p.funciones().forEachIndexed { i, id -> s.evaluaciones[id] = JSONObject().put("calificacion", 2 + i).put("observaciones", "") }
        }
        // One confirmed appointment and one result remain, with the score written with a decimal
        // comma.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .assertText("Citas confirmadas (1)").assertText("Cita confirmada").assertText("Resultados (1)").assertText("Entrevista: 62,5%")
        // The shared agenda is in person: no video room is offered.
        assertFalse(host.hasTag("ranking-video-$marta"))
        assertFalse(host.hasText("No pudimos actualizar las etapas"))
        // The report of the finished interview repeats the score, and Volver returns to the
        // ranking.
        host.tap("ranking-informe-$jose").assertText("Informe de entrevista").assertText("Puntaje de entrevista: 62,5%")
            .tap("Volver")
        // The day passes without Marta's interview.
        server.procesos.pasarDias(11)
        // After the refresh the missed appointment shows as not achieved. Marking the no-show
        // needs a confirmation, and rescheduling opens an agenda with no ranges.
        host.tap("procesos-actualizar-seguimiento").assertText("No logrado").tap("ranking-no-presentado-$marta")
            .tap("ranking-confirmar-ausencia").assertText("No se presentó").tap("ranking-reagendar-$marta")
            .assertText("Reagendar entrevista").assertText("Agrega entre 1 y 60 rangos de fecha y horario.")
        // With no range the save button is not there, so the tap fails.
        assertTrue(runCatching { host.tap("agenda-guardar") }.isFailure)
        // A range ten days after the original day, from 9 to 11, makes the reschedule ready.
        host.tap("agenda-agregar-rango").fecha("agenda-fecha-0", dia.plusDays(10)).hora("agenda-inicio-0", 9).hora("agenda-fin-0", 11)
            .tap("agenda-guardar").assertText("Reagendado").assertText("Los nuevos horarios están preparados.")
            .tap("ranking-whatsapp-$marta")
        // The invitation after a no-show opens with an apology instead of the first invitation's
        // wording.
        assertTrue(host.whatsapp().second.startsWith("Te ofrecemos una disculpa por no haber logrado realizar la entrevista de la plaza Soldador"))
        // Confirming the send clears the pending invitation.
        host.tap("ranking-confirmar-envio")
        val aplicacion = p.aplicaciones.getValue(marta)
        assertFalse(aplicacion.invitacionPendiente)
        // The history keeps one entry, the no-show.
        assertEquals("NO_SE_PRESENTO", aplicacion.historial.single().getString("estado"))
        assertEquals(4L, aplicacion.versionSeguimiento)
        // Once the invitation is sent, the preparation notice is gone.
        assertFalse(host.hasText("Los nuevos horarios están preparados."))
    }

    @Test
    fun i4ConductsTheStructuredInterviewRectifiesFinalizesReopensAndResolvesAConflict() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        // The destructuring relies on funciones() returning the two ids in declared order.
        val (diagnosticar, soldar) = p.funciones()
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "12:00"))
        reservar(p, marta)
        // Walks the ten steps. The salary rectified with a thousands separator is refused until it
        // is written as plain digits. A reference ending before it starts is refused until the end
        // year moves later. Each function takes a rating, and closing needs an attitude and
        // general notes, then a confirmed finalize.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .tap("ranking-iniciar-$marta").assertText("Paso 1 de 10 · Bienvenida")
            .assertText("• ¿Qué te llevó a aplicar al puesto de Soldador en Talleres Norte?").tap("entrevista-continuar")
            .assertText("Reparar vehículos. Funciones: Diagnosticar averías; Soldar piezas.").tap("entrevista-continuar")
            .tap("entrevista-verificado-NOMBRE").tap("entrevista-continuar").tap("entrevista-continuar").tap("entrevista-continuar")
            .assertText("Paso 6 de 10 · Aspiración salarial (EUR)").tap("entrevista-rectificar-ASPIRACION_SALARIAL")
            .type("entrevista-editor-ASPIRACION_SALARIAL", "1.450").tap("entrevista-continuar")
            .assertText("Indica un monto confirmado mayor que cero, sin separadores.")
            .type("entrevista-editor-ASPIRACION_SALARIAL", "1450").tap("entrevista-continuar").assertText("Paso 7 de 10")
            .tap("entrevista-continuar").assertText("Describe una ocasión reciente en la que tuviste que diagnosticar averías.")
            .tap("entrevista-calificacion-$diagnosticar-3")
            .tap("entrevista-referencia-inicio-mes").tap("entrevista-referencia-inicio-mes-opcion-Marzo")
            .tap("entrevista-referencia-inicio-anio").tap("entrevista-referencia-inicio-anio-opcion-2019")
            .tap("entrevista-referencia-fin-mes").tap("entrevista-referencia-fin-mes-opcion-Enero")
            .tap("entrevista-referencia-fin-anio").tap("entrevista-referencia-fin-anio-opcion-2018").tap("entrevista-continuar")
            .assertText("El mes de finalización no puede ser anterior al de inicio.")
            .tap("entrevista-referencia-fin-anio").tap("entrevista-referencia-fin-anio-opcion-2023").tap("entrevista-continuar")
            .tap("entrevista-calificacion-$soldar-4").tap("entrevista-continuar").assertText("Paso 10 de 10 · Cierre de la entrevista")
            .tap("entrevista-actitud-ENTUSIASMADO").type("entrevista-observaciones-generales", "Muy buena disposición")
            .tap("entrevista-finalizar").tap("entrevista-confirmar-finalizar").assertText("La entrevista quedó finalizada y guardada.")
        // The server's interview record for the first applicant, read after finalizing.
        val sesion = p.aplicaciones.getValue(marta).entrevista!!
        assertEquals("FINALIZADA", sesion.estado)
        assertEquals("1450", sesion.verificaciones.getValue("ASPIRACION_SALARIAL").getString("valorConfirmado"))
        // The reference period is stored as year-month pairs, with the corrected end year.
        assertEquals("2019-03/2023-01", sesion.referencias.values.single().let { "${it.getString("inicioMes")}/${it.getString("finMes")}" })
        // Ratings 3 and 4 give 7 of a possible 8 points, which is 87.5%.
        assertEquals(87.5, server.entrevistas.resultado(p, p.aplicaciones.getValue(marta)).getDouble("porcentaje"), 0.0)
        // Reopening after confirmation saves again and returns to step 1.
        host.tap("entrevista-reabrir").tap("entrevista-confirmar-reabrir").assertText("El avance quedó guardado.").assertText("Paso 1 de 10")
        // The same sesion object now reads BORRADOR, so it reflects the server's current record.
        assertEquals("BORRADOR", sesion.estado)
        // Another session saves the interview meanwhile: the user keeps their answers over its version.
        server.entrevistas.editarEntrevista(marta) { it.observaciones = "Nota de otra sesión" }
        // The next save meets the conflict and shows the other session's note; choosing the local
        // version and continuing saves over it and moves to step 2.
        host.tap("entrevista-continuar").assertText("La entrevista cambió en otra sesión.").assertText("Observaciones guardadas: Nota de otra sesión")
            .tap("entrevista-conflicto-local").tap("entrevista-continuar").assertText("El avance quedó guardado.").assertText("Paso 2 de 10")
        // The user's general notes replace the other session's note.
        assertEquals("Muy buena disposición", sesion.observaciones)
        assertEquals(13L, sesion.version)
        // Availability rectified from "Inmediata" (no date) to another date starts with an empty date.
        repeat(5) { host.tap("entrevista-continuar") }
        // Five more continues from step 2 reach step 7, the availability check.
        host.assertText("Paso 7 de 10").tap("entrevista-rectificar-DISPONIBILIDAD").tap("Otra fecha")
        // The date field appears empty, and no literal null from the missing date shows anywhere.
        assertTrue(host.hasText("Otra fecha (aaaa-mm-dd)") && "null" !in host.texts())
    }

    @Test
    fun i5ShowsResultsAndReportOpensTheInterviewAndGoesToTheOffer() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        val jose = p.app("José Gil")
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "12:00"))
        reservar(p, marta)
        reservar(p, jose)
        // The first applicant finishes with ratings 3 and 4, while the second has booked but has
        // not been interviewed.
        finalizar(p, marta, 3, 4)
        // Results list both: one finished at 87,5% with both capabilities rated, one pending with
        // none.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-resultados-${p.id}")
            .assertText("2 candidatos").assertText("Entusiasmado").assertText("Entrevista finalizada").assertText("Pendiente de entrevista")
            .assertText("87,5%").assertText("2 de 2 capacidades evaluadas").assertText("Sin evaluar").assertText("0 de 2 capacidades evaluadas")
        // The finished applicant is listed above the pending one.
        assertTrue(host.texts().indexOf("Marta Ruiz") < host.texts().indexOf("José Gil"))
        // No report exists for an interview that has not been held.
        assertFalse(host.hasTag("resultado-reporte-$jose"))
        // The report shows the confirmed salary and the rating-4 level at 100%. From it the
        // interview opens and returns to results, and the offer starts at step 1 of 8.
        host.tap("resultado-reporte-$marta").assertText("Confirmado: 1450").assertText("Sobresaliente · 100%")
            .tap("resultado-abrir-$marta").assertText("Entrevista estructurada").assertText("Marta Ruiz").tap("entrevista-volver-agenda")
            .assertText("Resultados").tap("resultado-reporte-$marta").tap("resultado-oferta-$marta")
            .assertText("Oferta y contrato").assertText("Paso 1 de 8 · Datos de la organización")
    }

    @Test
    fun i6EditsReviewsAcceptsGeneratesAndDownloadsTheOfferThroughAConflict() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        server.entrevistas.programar(p.id, agenda(p, "PRESENCIAL", "10:00" to "12:00"))
        reservar(p, marta)
        finalizar(p, marta, 3, 4)
        // The offer opens from the ranking row, and the first step's tax id and representative are
        // saved.
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .tap("ranking-fila-$marta").tap("ranking-oferta-$marta").assertText("Paso 1 de 8 · Datos de la organización")
            .type("oferta-campo-identificacionTributaria", "B41234567").type("oferta-campo-representanteNombre", "Ana Pérez")
            .tap("oferta-guardar").assertText("Cambios guardados.")
        // Another session fills the nationality meanwhile; the user keeps their own changes over it.
        server.entrevistas.editarOferta(marta) { it.getJSONObject("candidato").put("nacionalidad", "Española") }
        // Keeping the local version and saving again gets past the conflict. A stage hito with a
        // double space and an impossible February day as the start are entered; the date is
        // refused two steps later until it is replaced. The review then proposes corrected
        // wording, and correction 0 is accepted and saved.
        host.tap("oferta-siguiente").type("oferta-campo-identificacion", "12345678Z").tap("oferta-guardar")
            .assertText("El documento cambió en otra sesión.").tap("oferta-conflicto-local").tap("oferta-guardar").assertText("Cambios guardados.")
            .tap("oferta-siguiente").tap("oferta-siguiente").type("oferta-campo-etapa-0-meses", "6")
            .type("oferta-campo-etapa-0-hito", "soldar  piezas sin defectos").tap("oferta-siguiente").type("oferta-campo-fechaInicio", "2031-02-30")
            .tap("oferta-siguiente").tap("oferta-siguiente").assertText("Revisa las fechas de inicio y finalización.")
            .tap("oferta-anterior").tap("oferta-anterior").type("oferta-campo-fechaInicio", "2031-03-01").tap("oferta-siguiente").tap("oferta-siguiente")
            .assertText("Redacción revisada.").assertText("“soldar  piezas sin defectos” → “Soldar piezas sin defectos.”")
            .assertText("Reparar vehículos. Funciones: Diagnosticar averías; Soldar piezas. Lugar de trabajo")
            .tap("oferta-correccion-0").tap("oferta-guardar").assertText("Redacción revisada.")
        // The accepted correction is no longer offered.
        assertFalse(host.hasTag("oferta-correccion-0"))
        // Generating needs the responsibility box, then prepares the documents and moves to step
        // 8.
        host.tap("oferta-responsabilidad").tap("oferta-generar").assertText("Documentos preparados.").assertText("Paso 8 de 8 · Documentos")
        val oferta = p.aplicaciones.getValue(marta).oferta!!
        val documento = oferta.documentos.values.first { it.tipo == "OFERTA" }
        // Both an offer and a contract are generated.
        assertEquals(setOf("OFERTA", "CONTRATO"), oferta.documentos.values.map { it.tipo }.toSet())
        // The PDF bytes are read as windows-1252 so that their text can be searched.
        val pdf = documento.pdf.toString(charset("windows-1252"))
        // The PDF carries the corrected hito and the tax id, but not the other session's
        // nationality, which keeping the local version left out.
        assertTrue(pdf.startsWith("%PDF-") && "Soldar piezas sin defectos" in pdf && "B41234567" in pdf && "Española" !in pdf)
        // The phone's Downloads take the PDF under the first id they give.
        val descarga = ByteArrayOutputStream()
        // The output stream registered at that URI captures what the app writes there.
        shadowOf(host.activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), descarga)
        host.tap("oferta-descargar-${documento.id}").assertText("Documento guardado en Descargas.")
        // The last started intent carries the PDF type.
        assertEquals("application/pdf", host.started.last().type)
        // The bytes written match the server's document exactly.
        assertTrue(descarga.toByteArray().contentEquals(documento.pdf))
        host.tap("oferta-whatsapp")
        assertEquals("34600111222", host.whatsapp().first)
        // The document message goes to the first applicant's number and names the position and the
        // organization.
        assertTrue(host.whatsapp().second.startsWith("Marta Ruiz, hemos preparado los documentos de tu incorporación al puesto Soldador en Talleres Norte."))
        // Pins the order of the offer POSTs by their last path segment: four saves, two
        // review-then-save pairs, then generate. Any extra or missing call changes this list.
        assertEquals(listOf("guardar", "guardar", "guardar", "guardar", "revisar", "guardar", "revisar", "guardar", "generar"),
            server.requests.filter { "/oferta/" in it && it.startsWith("POST") }.map { it.substringAfterLast('/') })
    }

    @Test
    fun i7PreparesOpensCopiesSharesTheVideoRoomInterviewsBesideItAndResumesAfterSignIn() {
        val p = proceso()
        val marta = p.app("Marta Ruiz")
        // An online agenda, which the helper sets to the DAILY platform, so the ranking offers a
        // video room.
        server.entrevistas.programar(p.id, agenda(p, "EN_LINEA", "10:00" to "12:00"))
        reservar(p, marta)
        val host = signedIn().tap("inicio-procesos").tap("proceso-expandir-${p.id}").tap("proceso-candidatos-${p.id}")
            .tap("ranking-video-copiar-$marta")
        // The expected link is the portal's call view, with the invitation the server stored for
        // the application in its fragment.
        val enlace = p.aplicaciones.getValue(marta).video!!.let { "https://app.portal-entrevistas.example/contratantes/index.html?vista=videollamada#invitacion=${it.invitacion}" }
        assertEquals(enlace, host.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // A toast confirms the copy.
        assertEquals("Enlace copiado", ShadowToast.getTextOfLatestToast())
        host.tap("ranking-video-whatsapp-$marta")
        // The WhatsApp text embeds the same link and tells the candidate to wait for admission.
        assertEquals("Hola Marta Ruiz, ingresa a la videollamada de tu entrevista en Portal Entrevistas: $enlace. " +
            "Selecciona Candidato y espera a que el contratante te permita entrar.", host.whatsapp().second)
        host.tap("ranking-video-$marta").assertText("Copiar enlace")
        // Opening the room loads exactly that link in the WebView.
        assertEquals(enlace, shadowOf(host.web()).lastLoadedUrl)
        // The page's rol message with the invitation reports that this user can host.
        assertTrue(host.pagina("rol", JSONObject().put("invitacion", enlace.substringAfterLast("="))).getJSONObject("data").getBoolean("puedeAnfitrion"))
        val sala = host.pagina("host-iniciar", JSONObject().put("requestId", UUID.randomUUID().toString())).getJSONObject("data")
        // Starting as host returns a room connection whose URL is on the room domain.
        assertTrue(sala.getJSONObject("conexion").getString("url").startsWith("https://sala.daily.example/ms-"))
        // Finishing the host role right away answers status 400.
        assertEquals(400, host.pagina("host-finalizar", JSONObject()).getInt("status"))
        host.pagina("entrevista-iniciar", JSONObject())
        // Starting the interview shows the interview panel beside the call, on step 1 with a way
        // back to the call.
        host.waitUntil("la entrevista junto al video") { hasTag("video-1048-interview-panel") }.assertText("Volver a la videollamada")
            .assertText("Paso 1 de 10 · Bienvenida")
        // The page asks to sign in again; the room comes back with the same link afterwards.
        host.pagina("iniciar-sesion", JSONObject().put("invitacion", enlace.substringAfterLast("=")))
        // The room surface comes back, and its copy button copies the same link.
        host.waitUntil("la sala de nuevo") { hasTag("video-1042-superficie") }.tap("video-1042-copiar")
        assertEquals(enlace, host.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Exactly four room preparation requests for this application reach the server during the
        // whole journey.
        assertEquals(4, server.requests.count { it == "POST /api/h06/organizaciones/${p.organizacionId}/procesos/${p.id}/candidatos/$marta/video/preparar" })
    }
}
