/*
 * Tests the profile photo gallery types and the checks the client makes before it asks the server.
 * imagen builds an image whose id is n written as 64 lower-case hex digits, and galeria wraps a
 * list in a GaleriaPerfil with version 7 and an optional current photo. Most checks expect the
 * constructors or validarFotoPerfil to throw IllegalArgumentException on bad data. The repository
 * test expects a full gallery or an unknown id to be refused locally, and the controller test
 * expects edits to be ignored until a gallery has loaded.
 */
package ai.nordaza.mobile

import android.app.Application
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Profile photo gallery: what a gallery may hold, what the client refuses before asking, errors. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class B2FotoPerfilTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val foto = FotoCandidato("image/png", "AQID")

    /**
     * "%064x" pads with zeros to 64 lower-case hex digits, so n = 1 gives 63 zeros followed by 1,
     * and distinct n give distinct ids.
     */
    private fun imagen(n: Int, origen: String = "PERSONALIZADA") = ImagenPerfil("%064x".format(n), origen, foto)

    private fun galeria(imagenes: List<ImagenPerfil>, actual: ImagenPerfil? = null) =
        GaleriaPerfil(7, actual?.origen ?: "NINGUNA", actual?.foto, actual?.id, imagenes)

    @Test
    fun readsTheGalleryAndItsCurrentPhoto() {
        val json = JSONObject(
            """{"version": 3, "origen": "GOOGLE", "fotoId": "${"%064x".format(1)}", "foto": {"mime": "image/png", "base64": "AQID"},
            "galeria": [{"id": "${"%064x".format(1)}", "origen": "GOOGLE", "foto": {"mime": "image/png", "base64": "AQID"}}]}"""
        )
        val leida = leerGaleriaPerfil(json)
        // Selecting by the current fotoId returns the GOOGLE image from the gallery.
        assertEquals(imagen(1, "GOOGLE"), leida.seleccion(leida.fotoId!!))
        val sinFoto = leerGaleriaPerfil(JSONObject("""{"version": 0, "origen": "NINGUNA", "fotoId": null, "galeria": []}"""))
        assertNull(sinFoto.fotoId)
        // The current photo must be one of the gallery's images.
        json.getJSONArray("galeria").getJSONObject(0).put("origen", "FACEBOOK")
        // The gallery entry now has a different origin from the current photo, so it no longer
        // counts as that image.
        assertThrows(IllegalArgumentException::class.java) { leerGaleriaPerfil(json) }
    }

    @Test
    fun galleryLimitsAndImageChecks() {
        // Ten images, but only nine are PERSONALIZADA, so one more upload is allowed.
        assertTrue(galeria((1..9).map { imagen(it) } + imagen(10, "GOOGLE")).puedeSubir)
        // Ten PERSONALIZADA images block uploading.
        assertFalse(galeria((1..10).map { imagen(it) }).puedeSubir)
        // Twelve images, nine of them PERSONALIZADA, still block uploading.
        assertFalse(galeria((1..9).map { imagen(it) } + (10..12).map { imagen(it, "FACEBOOK") }).puedeSubir)
        // Eleven PERSONALIZADA images cannot even be built.
        assertThrows(IllegalArgumentException::class.java) { galeria((1..11).map { imagen(it) }) }
        assertThrows(IllegalArgumentException::class.java) { galeria(listOf(imagen(1), imagen(1))) }
        // A photo with no id alongside the origin NINGUNA is contradictory and refused.
        assertThrows(IllegalArgumentException::class.java) { GaleriaPerfil(1, "NINGUNA", foto, null, emptyList()) }
        // Upper-case hex ids are refused; only the lower-case form is valid.
        assertThrows(IllegalArgumentException::class.java) { ImagenPerfil("A".repeat(64), "GOOGLE", foto) }
        // NINGUNA is allowed as the gallery's origin but not as an image's origin.
        assertThrows(IllegalArgumentException::class.java) { ImagenPerfil("a".repeat(64), "NINGUNA", foto) }
        assertThrows(IllegalArgumentException::class.java) { validarFotoPerfil(FotoCandidato("image/gif", "AQID")) }
        assertThrows(IllegalArgumentException::class.java) { validarFotoPerfil(FotoCandidato("image/png", "")) }
    }

    @Test
    fun clientRefusesAFullGalleryAndUnknownPhotosBeforeAnyRequest() {
        val repository = FotoPerfilRepository(app, "ana", { true }, Any())
        val llena = galeria((1..10).map { imagen(it) }, actual = imagen(1))
        // The refusal is identified by its message text.
        assertEquals("photo_gallery_full", runCatching { repository.subir(llena, foto) }.exceptionOrNull()?.message)
        // Ids not in the gallery throw NoSuchElementException for selecting and for deleting.
        assertThrows(NoSuchElementException::class.java) { repository.seleccionar(llena, "f".repeat(64)) }
        assertThrows(NoSuchElementException::class.java) { repository.eliminar(llena, "f".repeat(64)) }
    }

    @Test
    fun editsWaitForAGalleryAndAnExpiredSessionIsExplained() {
        val estados = mutableListOf<FotoPerfilEstado>()
        val controller = FotoPerfilController(app, "ana") { estados += it }
        // Before cargar there is no gallery, so these edits publish nothing.
        controller.seleccionar("a".repeat(64))
        controller.quitarActual()
        assertTrue(estados.isEmpty())
        controller.cargar()
        assertTrue(estados.last().cargando)
        // Up to 200 polls of 10 ms each, driving the main looper until loading ends.
        repeat(200) { if (estados.last().cargando) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("Tu sesión venció. Vuelve a ingresar a Nordaza.", estados.last().error)
        // A failed load leaves no gallery to edit.
        assertNull(estados.last().galeria)
        controller.close()
    }
}
