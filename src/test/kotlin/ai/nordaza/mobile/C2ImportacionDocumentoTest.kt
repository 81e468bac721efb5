/*
 * Checks the document-import path: size and type checks on the chosen files, the mapping of
 * failures to user messages, the request built for a PDF or for page photos, and the reading of
 * the server's proposal. errorDocumento and errorPdf both turn an exception into an
 * ErrorImportacionPdf, but their messages differ for the same cause. The helper falla captures the
 * exception that each rejected call throws so that it can be passed to those mappers.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException
import ai.nordaza.domain.CampoTextoCaptura
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Import checks and their messages (size, type, session), the request and the proposal read. */
class C2ImportacionDocumentoTest {
    /**
     * Runs the block and returns what it throws. If nothing is thrown, the AssertionError is an
     * Error, not an Exception, so the catch does not take it and the test fails.
     */
    private fun falla(bloque: () -> Unit): Exception = try {
        bloque()
        throw AssertionError("no failure")
    } catch (failure: Exception) {
        failure
    }

    @Test
    fun tamanoYTipoDeLosArchivosDanSuMensaje() {
        val tamano = "Cada archivo debe pesar hasta 5 MB y el conjunto hasta 20 MB. Prueba con una copia más ligera."
        val mb5 = ImportacionDocumento.MAX_BYTES
        assertEquals(tamano, errorDocumento(falla { ImportacionDocumento.validarTamano(listOf(mb5 + 1)) }).mensaje)
        // Five files, each at the per-file limit, pass the first check but exceed the total: by
        // the message's figures, 5 × 5 MB = 25 MB against 20 MB.
        assertEquals(tamano, errorDocumento(falla { ImportacionDocumento.validarTamano(List(5) { mb5 }) }).mensaje)
        // A PDF and a JPEG in the same selection are rejected as a mix.
        assertEquals(
            "Elige un solo documento o hasta 5 fotos de sus páginas. No combines documentos con fotos.",
            errorDocumento(falla { ImportacionDocumento.validarTipos(listOf("application/pdf", "image/jpeg")) }).mensaje,
        )
        // The .xlsx name with a generic MIME type gives the unsupported-type message.
        assertEquals(
            "Usa PDF, Word, ODT, RTF, TXT o MD; para páginas impresas, fotos JPG, PNG o WebP.",
            errorDocumento(falla { ImportacionDocumento.tipo("sueldos.xlsx", "application/octet-stream") }).mensaje,
        )
        // With no MIME type, the type comes from the extension, regardless of its case.
        assertEquals("image/jpeg", ImportacionDocumento.tipo("page-1.JPG", null))
        // The server's cause wins over the status, for a lone PDF too.
        assertEquals(
            "El PDF debe pesar como máximo 5 MB. Puedes guardar una copia con sólo la descripción del puesto.",
            errorPdf(CapturaHttpException(504, """{"cause":"pdf_too_large"}""")).mensaje,
        )
    }

    @Test
    fun sesionVencidaPideVolverAIngresarEnAmbosCaminos() {
        val pdf = "Tu sesión ya no permite leer el documento. Vuelve a iniciar sesión. La importación no ha cambiado tu descripción."
        // A missing session, named in the exception message with or without the h03_ prefix or
        // returned as an HTTP 401, gives the same PDF message.
        assertEquals(ErrorImportacionPdf(pdf), errorPdf(IllegalStateException("h03_session_required")))
        assertEquals(ErrorImportacionPdf(pdf), errorPdf(IllegalStateException("session_required")))
        assertEquals(ErrorImportacionPdf(pdf), errorPdf(CapturaHttpException(401, "")))
        // The document path words the same cause differently and sets the second flag of the
        // error.
        assertEquals(
            ErrorImportacionPdf("Vuelve a ingresar a tu cuenta. Tu descripción no cambió.", true),
            errorDocumento(IllegalStateException("h03_session_required")),
        )
        // A socket timeout is treated as retryable.
        assertTrue(errorPdf(SocketTimeoutException()).reintentable)
        // HTTP 409 means the puesto changed during the read.
        assertEquals(
            "El puesto cambió mientras leíamos el documento. Vuelve a intentarlo con la versión actual.",
            errorDocumento(CapturaHttpException(409, "{}")).mensaje,
        )
    }

    @Test
    fun solicitudVaAImportarPdfSoloConUnPdf() {
        val pdf = ContenidoDescripcion("perfil.pdf", "application/pdf", "JVBERi0=")
        // A single PDF goes to /importar-pdf. The body carries expectedVersion and one archivos
        // entry with nombre, tipoMime and contenidoBase64.
        val solicitud = solicitudImportarDocumento(7, listOf(pdf))
        assertEquals("/importar-pdf", solicitud.sufijo)
        val cuerpo = JSONObject(solicitud.cuerpo)
        assertEquals(7L, cuerpo.getLong("expectedVersion"))
        val archivo = cuerpo.getJSONArray("archivos").getJSONObject(0)
        assertEquals(listOf("perfil.pdf", "application/pdf", "JVBERi0="), listOf("nombre", "tipoMime", "contenidoBase64").map(archivo::getString))

        val fotos = listOf(ContenidoDescripcion("p1.jpg", "image/jpeg", "AA=="), ContenidoDescripcion("p2.png", "image/png", "AQ=="))
        // Photos go to /importar-documento and keep their order in archivos.
        val paginas = solicitudImportarDocumento(3, fotos)
        assertEquals("/importar-documento", paginas.sufijo)
        assertEquals("p2.png", JSONObject(paginas.cuerpo).getJSONArray("archivos").getJSONObject(1).getString("nombre"))
    }

    @Test
    fun propuestaConFuncionPideRelatoYObjetivo() {
        // Builds the server response through string interpolation, so the values passed must not
        // contain quotes.
        fun respuesta(relato: String, objetivo: String) = JSONObject(
            """{"relato": "$relato", "objetivo": "$objetivo", "advertencias": ["Página 2 borrosa"],
            "propuestas": [{"id": "f1", "campo": "FUNCION", "texto": "Atender clientes", "fuente": "PDF"}]}""",
        )
        val propuesta = leerPropuestaPdf(respuesta("Atiende clientes", "Vender"))
        assertEquals(listOf("Página 2 borrosa"), propuesta.advertencias)
        assertEquals(CampoTextoCaptura.FUNCION, propuesta.propuestas.single().campo)
        assertFalse(propuesta.descripcionSimplificada)

        // A blank objective (one space) makes the read fail, and errorPdf maps that failure to a
        // retryable message.
        val incompleta = errorPdf(falla { leerPropuestaPdf(respuesta("Atiende clientes", " ")) })
        assertEquals(
            "No pude completar una propuesta válida con el documento. Puedes volver a intentar con este PDF o continuar escribiendo. Tu descripción sigue intacta.",
            incompleta.mensaje,
        )
        assertTrue(incompleta.reintentable)
        // A relato of 8001 characters also fails, and the exception message is the code
        // pdf_incomplete_proposal.
        val larga = falla { leerPropuestaPdf(respuesta("x".repeat(8001), "Vender")) }
        assertEquals("pdf_incomplete_proposal", larga.message)
    }
}
