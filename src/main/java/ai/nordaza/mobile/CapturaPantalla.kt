/*
 * Immutable state of the job-description capture screen; the confirmed flag and the status line
 * are recomputed on each read from its flags, the loaded CapturaPuesto and the hero image state.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.ContextoCaptura
import ai.nordaza.domain.FormularioPreguntasCaptura
import ai.nordaza.domain.PropuestasCaptura
import ai.nordaza.domain.ResultadoConversacionCaptura

internal data class CapturaPantalla(
    val data: CapturaPuesto? = null,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val cambiosPendientes: Boolean = false,
    val conflicto: Boolean = false,
    val asistiendo: Boolean = false,
    val asistenteDisponible: Boolean = false,
    val propuestas: PropuestasCaptura? = null,
    val preguntas: FormularioPreguntasCaptura? = null,
    val revisionConfirmada: Long? = null,
    val error: String? = null,
    val aviso: String? = null,
    val relato: String = "",
    val conflictoContexto: Boolean = false,
    val contextoActual: ContextoCaptura? = null,
    val conversacion: ResultadoConversacionCaptura? = null,
    val revisionPendienteServidor: Boolean = false,
    val hero: HeroImagenPantalla = HeroImagenPantalla(),
    val confirmandoDescripcion: Boolean = false
) {
    /**
     * True only when loaded data sits at the confirmed revision with no busy, pending, conflict,
     * hero or error state; e.g. revision 5 with revisionConfirmada 5 but guardando set gives
     * false.
     */
    val descripcionConfirmada: Boolean
        get() = data != null && data.revision == revisionConfirmada && !cargando && !guardando && !cambiosPendientes &&
            !conflicto && !asistiendo && !confirmandoDescripcion && !revisionPendienteServidor && !hero.confirmando &&
            !hero.pendiente && error == null

    /**
     * The first matching branch wins, so loading hides every other state and a pending hero image
     * outranks a conflict.
     */
    val estadoGuardado: String
        get() = when {
            cargando -> "Recuperando tu descripción…"
            confirmandoDescripcion -> "Confirmando la descripción…"
            hero.confirmando -> "Guardando imagen…"
            hero.pendiente -> "Confirmación de imagen pendiente de recuperar"
            conflicto -> "Hay otra versión guardada. Tus cambios siguen aquí."
            guardando -> "Guardando…"
            cambiosPendientes -> "Cambios pendientes de guardar"
            // Reached only when nothing is busy or pending; a revision of 0 below gets the start
            // prompt instead of the saved message.
            data == null -> "No se ha podido recuperar la descripción"
            data.revision == 0L -> "Empieza a describir este puesto"
            else -> "Guardado en Nordaza"
        }
}
