/*
 * Exercises notifications and account features through MainActivity against the shared server. It
 * covers the notification tray with refresh, read marking and each kind of destination,
 * registering the phone for push, and the path from a received push back to the tray. It also
 * covers the account profile taken from the ID token, linking Google through the browser, and the
 * profile photo gallery. Links opened in a browser and pickers are observed as started intents,
 * and the server's own lists of notices, devices, linked accounts and photos are read directly to
 * confirm each effect.
 */
package ai.nordaza.mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Avisos
import standin.Host
import standin.StandInServer
import standin.Vacantes

/** Notification tray, phone push, opening from a push, account profile, linked accounts, profile photos, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AvisoCuentaJobsTest {
    private val server = StandInServer.shared.reset()
    private val app = RuntimeEnvironment.getApplication()
    private val store = SecureSessionStore(app)

    /**
     * Signs in and, when the subject belongs to more than one organization, picks Talleres Norte,
     * so every test lands in the same organization whatever else it created.
     */
    private fun signedIn() =
        Host(MainActivity::class.java).settle().tap("login-iniciar").let { if (server.organizaciones.de("sub-ana").size > 1) it.tap("Talleres Norte") else it }

    /**
     * Builds a 40×40 solid-colour PNG in memory; each colour gives different image bytes for the
     * gallery and upload steps.
     */
    private fun png(color: Int): ByteArray {
        val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) for (y in 0 until 40) setRGB(x, y, color) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Returns the data URI of the most recent ACTION_VIEW intent, that is, the last link handed to
     * another app.
     */
    private fun viewed(host: Host<MainActivity>) = host.started.last { it.action == Intent.ACTION_VIEW }.dataString

    @Test
    fun n1TrayLoadsRefreshesMarksReadAndOpensEachDestination() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        val sur = server.organizaciones.crear("sub-ana", "Clínica Sur", "GESTOR")
        val viejo = server.organizaciones.crear("sub-ana", "Taller Viejo", "GESTOR")
        val proceso = UUID.randomUUID().toString()
        val aplicacion = UUID.randomUUID().toString()
        // A candidate destination with an application id and a view; opening it must produce the
        // candidates web URL with both ids in its query.
        val acceso = server.avisos.publicar("sub-ana", "ACCESO_ENTREVISTA", "Tu entrevista", "Entra a tu entrevista de Soldador.",
            listOf(Avisos.Destino(proceso, "CANDIDATO", aplicacionId = aplicacion, vista = "acceso-entrevista")))
        // A recruiter destination in Clínica Sur with a meeting link; opening it goes to the link
        // itself.
        val reunion = server.avisos.publicar("sub-ana", "ENTREVISTA_AGENDADA", "Entrevista agendada", "Luis, mañana a las 9.",
            listOf(Avisos.Destino(proceso, "RECLUTADOR", sur.id, vista = "entrevistas", enlaceReunion = "https://meet.example/soldador-9")))
        // This notice points at Taller Viejo, and removing sub-ana from its members afterwards
        // makes the destination unreachable.
        val perdido = server.avisos.publicar("sub-ana", "APLICACION_RECIBIDA", "Aviso antiguo", "De una organización que dejaste.",
            listOf(Avisos.Destino(proceso, "RECLUTADOR", viejo.id)))
        viejo.miembros.remove("sub-ana")
        val host = signedIn().tap("notificaciones-abrir")
        assertTrue(host.hasTag("notificacion-tarjeta-${acceso.id}") && host.hasTag("notificacion-tarjeta-${reunion.id}"))

        // A candidate applies to a process of Clínica Sur while the tray is open; refreshing shows it.
        val vacante = Vacantes.Vacante(UUID.randomUUID().toString(), sur.id, UUID.randomUUID().toString(), "Enfermera", 1,
            JSONObject().put("funciones", JSONArray()), JSONObject().put("plazas", 2).put("tipoContrato", "INDEFINIDO"), emptyList(), Instant.now())
        // Inserting the vacancy and applying to its launched process makes the server publish a
        // new notice to sub-ana, which is taken as the last one.
        server.vacantes.todas[vacante.id] = vacante
        val enSur = server.procesos.lanzar(vacante.id)
        server.procesos.aplicar(enSur.id, JSONObject().put("nombre", "María López").put("email", "maria@correo.example"))
        val aplicada = server.avisos.de("sub-ana").last()
        host.tap("notificaciones-actualizar")
        assertTrue(host.hasText("María López aplicó a Enfermera."))

        host.tap("notificacion-leer-${reunion.id}")
        // Reads the first Text semantics value of the read-state label found by tag.
        assertEquals("Leída", host.node("notificacion-lectura-${reunion.id}").config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text)
        // There are four notices and one is now read, so besides the server flag the text 3 must
        // appear on screen.
        assertTrue(reunion.leida && "3" in host.texts())

        host.tap("notificacion-destino-${perdido.id}-0")
        // Opening a destination in an organization the user left shows a message instead of
        // switching to it.
        assertTrue(host.hasText("Esta organización ya no está disponible para tu cuenta."))
        host.tap("notificacion-destino-${acceso.id}-0")
        assertEquals("https://app.staffing.example/candidatos/index.html?vista=acceso-entrevista&proceso=$proceso&aplicacion=$aplicacion", viewed(host))
        // Opening an external link closes the tray, which is why each later check opens it again
        // first.
        assertFalse(host.hasTag("notificaciones-bandeja"))
        host.tap("notificaciones-abrir").tap("notificacion-destino-${reunion.id}-0")
        assertEquals("https://meet.example/soldador-9", viewed(host))

        // A destination in another organization switches and persists the selected organization,
        // then opens the candidates screen of that process.
        host.tap("notificaciones-abrir").tap("notificacion-destino-${aplicada.id}-0")
        assertEquals("Clínica Sur", store.load()?.selectedOrganizationName)
        assertTrue(host.hasTag("proceso-candidatos-${enSur.id}"))
    }

    @Test
    fun n2RefusedPermissionLeavesPushOffAndGrantedRegistersTheDevice() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        // A denied notification permission leaves the tray usable with an explanatory text, keeps
        // the activate button and registers no device.
        val host = signedIn().tap("notificaciones-abrir").tap("notificaciones-activar").answerPermissions(false)
        assertTrue(host.hasText("Puedes consultar las novedades aquí aunque no actives los avisos del teléfono."))
        assertTrue(host.hasTag("notificaciones-activar") && server.avisos.dispositivos.isEmpty())

        host.tap("notificaciones-activar").answerPermissions(true)
            .waitUntil("push registered") { hasText("Avisos del teléfono activados") }
        val dispositivo = server.avisos.dispositivos.values.single()
        // The registered token must match the one FirebaseMessaging reports, tied to sub-ana with
        // platform ANDROID.
        assertEquals(Tasks.await(FirebaseMessaging.getInstance().token, 5, TimeUnit.SECONDS), dispositivo.token)
        assertEquals("sub-ana" to "ANDROID", dispositivo.subject to dispositivo.plataforma)
        // Signing out removes the device on the server, again waited for because it completes
        // asynchronously.
        host.tap("sesion-cerrar").waitUntil("device removed") { server.avisos.dispositivos.isEmpty() }
    }

    @Test
    fun n3APushNoticeOpensTheTrayAfterTheSessionIsRestored() {
        val norte = server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        val host = signedIn().tap("notificaciones-abrir").tap("notificaciones-activar").answerPermissions(true)
            .waitUntil("push registered") { hasText("Avisos del teléfono activados") }
        val proceso = UUID.randomUUID().toString()
        // Published first so that the tray later shows it together with the pushed notice.
        server.avisos.publicar("sub-ana", "APLICACION_RECIBIDA", "Nueva aplicación", "Pedro aplicó a Soldador.", listOf(Avisos.Destino(proceso, "RECLUTADOR", norte.id)))
        val aviso = server.avisos.publicar("sub-ana", "ENTREVISTA_AGENDADA", "Entrevista agendada", "Luis, mañana a las 9.", listOf(
            Avisos.Destino(proceso, "RECLUTADOR", norte.id, vista = "entrevistas", enlaceReunion = "https://meet.example/soldador-9"),
            Avisos.Destino(proceso, "RECLUTADOR", norte.id)))
        // Finishing the activity means that the next start must restore the session from the
        // store.
        host.finish()

        val servicio = Robolectric.buildService(NordazaMessagingService::class.java).create().get()
        // The latest push with its subject replaced by another person posts no notification while
        // sub-ana is the stored session.
        servicio.onMessageReceived(RemoteMessage(server.avisos.enviados.last().data + ("subject" to "sub-luis")))
        val notificaciones = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(notificaciones.allNotifications.isEmpty())
        // The unchanged push posts exactly one notification, and its content intent is used to
        // start a new activity.
        servicio.onMessageReceived(RemoteMessage(server.avisos.enviados.last().data))
        val abrir = shadowOf(notificaciones.allNotifications.single().contentIntent).savedIntent

        // Starting from that intent restores the session and opens the tray directly, showing the
        // pushed notice and the earlier one.
        val again = Host(MainActivity::class.java, abrir).waitUntil("tray") { hasTag("notificaciones-bandeja") }
        assertTrue(again.hasTag("notificacion-tarjeta-${aviso.id}") && again.hasText("Pedro aplicó a Soldador."))
    }

    @Test
    fun n4ProfileShowsNameAndEmailOfTheIdToken() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        server.organizaciones.crear("sub-luis", "Clínica Sur", "GESTOR")
        val ana = signedIn().tap("cuenta-abrir")
        assertTrue(ana.hasText("Ana Pérez"))
        // The email is read from the Text semantics of the node tagged perfil-cuenta-correo.
        assertEquals("ana.perez@empresa.example", ana.node("perfil-cuenta-correo").config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text)
        ana.tap("Cerrar").tap("sesion-cerrar").finish()

        // browserPerson changes who signs in at the authorization page, so the second login
        // carries Luis's ID token and shows his name and email.
        server.auth.browserPerson = server.auth.person("sub-luis")
        val luis = Host(MainActivity::class.java).settle().tap("login-iniciar").tap("cuenta-abrir")
        assertTrue(luis.hasText("Luis Gómez") && luis.hasText("luis.gomez@empresa.example") && !luis.hasText("Ana Pérez"))
    }

    @Test
    fun n5LinksGoogleInTheBrowserAndAcceptsTheReturn() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        val host = signedIn().tap("cuenta-abrir")
        assertTrue(host.hasText("Vincular Google") && host.hasText("Vincular Facebook"))
        // Delivers a URL to the running activity as a new VIEW intent, as a browser return would,
        // and then settles.
        val retorno = { url: String -> host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url))); host.settle() }

        // Back from the browser without linking.
        host.tap("vincular-google")
        // Linking opens the Google broker link endpoint of the realm in the browser.
        assertTrue(viewed(host)!!.startsWith("https://auth.portal.example/realms/portal-realm/broker/google/link?"))
        // Returning to the app without a linking result leaves Google unlinked and offers a retry.
        retorno("ai.nordaza.account:/return")
        assertTrue(host.hasText("Google aún no está vinculado. Puedes volver a intentarlo."))

        host.tap("vincular-google")
        // The opened link URL goes through the server's abrirEnlace, and the URL it returns is
        // delivered as the browser return; the server then lists google as linked.
        retorno(server.avisos.abrirEnlace(viewed(host)!!))
        assertTrue(host.hasText("Tu cuenta de Google quedó vinculada a Nordaza."))
        assertTrue(host.hasTag("cuenta-google-vinculada") && host.hasTag("vincular-facebook"))
        assertEquals(setOf("google"), server.avisos.vinculadas["sub-ana"])
    }

    @Test
    fun n6GalleryListsSelectsRemovesDeletesAndUploads() {
        server.organizaciones.crear("sub-ana", "Talleres Norte", "GESTOR")
        // One photo is current (actual = true) and the other can only be chosen.
        val google = server.avisos.agregarFoto("sub-ana", "GOOGLE", "image/png", png(0x3366cc), actual = true)
        val mia = server.avisos.agregarFoto("sub-ana", "PERSONALIZADA", "image/png", png(0xcc6633))
        val host = signedIn().tap("cuenta-abrir").tap("foto-perfil-abrir")
        assertTrue(host.hasTag("galeria-actual-${google.id}") && host.hasTag("galeria-elegir-${mia.id}"))

        host.tap("galeria-elegir-${mia.id}")
        assertTrue(host.hasTag("galeria-actual-${mia.id}") && host.hasText("Foto actualizada."))
        // The gallery changes on another device: the stale edit is refused and the gallery reloads.
        val otra = server.avisos.agregarFoto("sub-ana", "FACEBOOK", "image/png", png(0x2244aa))
        host.tap("galeria-quitar-actual")
        assertTrue(host.hasText("Tu foto cambió en otra pantalla. Actualizamos la galería; vuelve a elegir."))
        assertTrue(host.hasTag("galeria-elegir-${otra.id}"))
        // The second removal works on fresh data and leaves no current photo and no remove button.
        host.tap("galeria-quitar-actual")
        assertFalse(host.hasTag("galeria-actual-${mia.id}") || host.hasTag("galeria-quitar-actual"))

        // Deleting a photo takes a confirmation tap.
        host.tap("galeria-eliminar-${google.id}").tap("galeria-eliminar-confirmar")
        assertFalse(host.hasTag("galeria-elegir-${google.id}"))

        val uri = Uri.parse("content://media/external/images/media/7")
        // Registers bytes for a content URI so that the picked image can be read through the
        // content resolver.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(0x22aa55)))
        // Answers the GET_CONTENT request started by the upload with RESULT_OK and the registered
        // URI.
        host.tap("galeria-subir").answer(Activity.RESULT_OK, Intent().setData(uri)) { it.action == Intent.ACTION_GET_CONTENT }
        val galeria = server.avisos.galeria("sub-ana")
        // The upload becomes current with origin PERSONALIZADA; with Google deleted, the gallery
        // holds three images: mia, otra and the upload.
        val subida = galeria.imagenes.getValue(galeria.fotoId!!)
        assertEquals("PERSONALIZADA", subida.origen)
        assertTrue(host.hasTag("galeria-actual-${subida.id}") && galeria.imagenes.size == 3)
    }
}
