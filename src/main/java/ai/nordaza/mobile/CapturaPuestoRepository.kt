/*
 * Declares the contract for loading, questions, conversation, assistance, confirmation and saving
 * of a capture, plus hero image selection. Only cargar, preguntas, asistir, confirmar and guardar
 * must be implemented. The other members default to null, a no-op, or an
 * UnsupportedOperationException, so partial implementations compile. The candidatosHero overload
 * that takes a request unpacks it into the five-argument form, so an implementation overrides only
 * that form.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.EtapaConversacionCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.HeroImageSeleccion
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.ResultadoConversacionCaptura
import java.io.IOException
import org.json.JSONException

/** Boundary fino hacia preguntas, conversación, guardado e imágenes. */
internal interface CapturaPuestoRepository {
    fun cargar(): CapturaGuardada

    fun preguntas(revision: Long): FormularioPreguntasCaptura

    /**
     * By default there is no base context and restoring one is ignored.
     */
    fun contextoBase(): ContextoCaptura? = null
    fun restaurarContextoBase(value: ContextoCaptura?) = Unit

    /**
     * Without an override, every call throws UnsupportedOperationException instead of returning an
     * empty result.
     */
    @Throws(IOException::class, JSONException::class)
    fun conversar(
        revision: Long,
        etapa: EtapaConversacionCaptura,
        texto: String,
    ): ResultadoConversacionCaptura = throw UnsupportedOperationException("Conversación no disponible")

    @Suppress("LongParameterList")
    @Throws(IOException::class, JSONException::class)
    fun candidatosHero(
        revision: Long,
        anchorBatchId: String?,
        anchorCatalogImageId: String?,
        vistos: Set<String>,
        reset: Boolean,
    ): HeroImagenLote = throw UnsupportedOperationException("Imágenes no disponibles")

    @Throws(IOException::class, JSONException::class)
    fun imagenHero(): HeroImageSeleccion? = null

    /**
     * As with the other image defaults, this throws unless an implementation supplies image
     * support.
     */
    @Throws(IOException::class, JSONException::class)
    fun confirmarHero(request: ConfirmacionHeroImagen): CapturaGuardada =
        throw UnsupportedOperationException("Imágenes no disponibles")

    /**
     * The revision comes from request.vigencia, and the other four fields are passed through
     * unchanged.
     */
    @Throws(IOException::class, JSONException::class)
    fun candidatosHero(
        request: SolicitudHeroImagen,
    ): HeroImagenLote =
        candidatosHero(
            revision = request.vigencia.revision,
            anchorBatchId = request.anchorBatchId,
            anchorCatalogImageId = request.anchorCatalogImageId,
            vistos = request.vistos,
            reset = request.reset,
        )

    @Throws(IOException::class, JSONException::class)
    fun historialHero(): HistorialHeroImagen? = null

    @Throws(IOException::class, JSONException::class)
    fun asistir(revision: Long, relato: String): PropuestasCaptura

    fun confirmar(revision: Long, requestId: String): CapturaGuardada

    /**
     * contextoBase defaults to null, so callers without a base context can omit it.
     */
    fun guardar(
        data: CapturaPuesto,
        requestId: String,
        contextoBase: ContextoCaptura? = null,
    ): CapturaGuardada
}
