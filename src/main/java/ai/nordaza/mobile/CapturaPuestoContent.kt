/*
 * Builds the job-position capture screen by reading capture and hierarchy state from MainActivity
 * and handing it, together with a set of callbacks, to CapturaPuestoSurface. Most callbacks wrap a
 * call on the activity's capturaController inside activity.gestionar. Each callback looks up the
 * controller when it runs, not when it is created, so a null controller at that moment turns the
 * action into a no-op. Permission flags come from the selected organization and are recomputed on
 * every composition.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.CapturaPuesto
import ai.nordaza.domain.EtapaConversacionCaptura
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Every remembered callback is keyed on this activity, so the callbacks are rebuilt only if the
 * activity instance itself changes.
 */
internal class CapturaPuestoContent(private val activity: MainActivity) {

    /**
     * As an operator, invoke lets callers use an instance like a composable function, passing
     * importarPdf through unchanged, so that callback's stability depends on the caller.
     */
    @Composable
    operator fun invoke(importarPdf: () -> Unit) {
        // The state is read fresh on each composition and is not remembered, so the surface always
        // receives the activity's current value.
        val pantalla = activity.capturaState
        // The check is != true, so both "no organization selected" and canManage == false count as
        // lacking permission.
        val sinPermisoGestion = activity.organizacionSeleccionada()?.canManage != true
        // The check is == true, so the user is owner only when an organization is selected and
        // isOwner is true.
        val esPropietario = activity.organizacionSeleccionada()?.isOwner == true

        // Los callbacks se memorizan por Activity para que sean estables entre recomposiciones.
        val abrirRef: () -> Unit = remember(activity) { activity::capturaAbrir }
        val cerrarRef: () -> Unit = remember(activity) { activity::capturaCerrar }
        // Unlike the method references around it, this value is read directly from the activity on
        // each composition.
        val abrirResumen = activity.capturaAbrirResumen
        val jerarquia = activity.jerarquiaState
        val vacantesRef: () -> Unit = remember(activity) { activity::capturaVacantes }

        val onEditar: (String?, (CapturaPuesto) -> CapturaPuesto) -> Unit = remember(activity) {
            { campo, change ->
                activity.gestionar { activity.capturaController?.editar(campo, change) }
            }
        }

        val onRelato: (String) -> Unit = remember(activity) {
            { relato ->
                activity.gestionar { activity.capturaController?.relato(relato) }
            }
        }

        val onAsistir: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.asistir() } }
        }

        val onAplicarPropuestas: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.aplicarPropuestas() } }
        }

        val onGuardar: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.guardar() } }
        }

        // Recarga el puesto en conflicto; efecto local, sin pasar por gestionar.
        val onCargarConflicto: () -> Unit = remember(activity) {
            { activity.capturaController?.cargar(activity.capturaState.conflicto) }
        }

        val onConfirmar: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.confirmar() } }
        }

        val onPreguntas: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.preguntas() } }
        }

        val onAdoptarContexto: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.adoptarContextoActual() } }
        }

        val onConversar: (EtapaConversacionCaptura, String) -> Unit = remember(activity) {
            { etapa, texto ->
                activity.gestionar { activity.capturaController?.conversar(etapa, texto) }
            }
        }

        // Unlike the editing actions, closing, opening vacancies and retrying the hierarchy call
        // the activity directly, without gestionar.
        val onCerrarCaptura: () -> Unit = remember(activity) {
            { activity.cerrarCaptura(true) }
        }

        val onCargarImagenesHero: (String?, Boolean) -> Unit = remember(activity) {
            { anchor, reset ->
                activity.gestionar { activity.capturaController?.cargarImagenesHero(anchor, reset) }
            }
        }

        val onConfirmarImagenHero: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.confirmarImagenHero() } }
        }

        val onOmitirImagenHero: () -> Unit = remember(activity) {
            { activity.gestionar { activity.capturaController?.omitirImagenHero() } }
        }

        val onAbrirVacantes: (String, Long) -> Unit = remember(activity) {
            { puestoId, revision -> activity.abrirVacantes(puestoId, revision) }
        }

        // Efecto local, sin pasar por gestionar.
        val onHeroAnteriores: () -> Unit = remember(activity) {
            { activity.capturaController?.imagenesHeroAnteriores() }
        }

        // Solo avisa al terminar si la captura sigue siendo la misma que al empezar.
        val onElegirJerarquia: (EleccionJerarquia, () -> Unit) -> Unit = remember(activity) {
            { choice, done ->
                val owner = activity.capturaController
                // The controller and id are captured before the asynchronous save so they can be
                // compared when the callback arrives.
                val id = activity.capturaPuestoId
                // With no current puesto id, nothing is saved and done is never called.
                if (id != null) {
                    activity.guardarJerarquia(id, choice) {
                        // The controller is compared by identity (===), so a new controller for
                        // the same id also suppresses done. For example, if the save started on id
                        // "A" and the id has since become "B", done is not called.
                        if (activity.capturaController === owner && activity.capturaPuestoId == id) {
                            done()
                        }
                    }
                }
            }
        }

        // The jerarquiaController is read when the callback runs, so a retry while it is null does
        // nothing.
        val onReintentarJerarquia: () -> Unit = remember(activity) {
            { activity.jerarquiaController?.reintentar() }
        }

        // Arguments are positional and many share the type () -> Unit, so a reordering here would
        // still compile but would wire actions to the wrong controls.
        CapturaPuestoSurface(
            pantalla,
            onEditar,
            onRelato,
            abrirRef,
            onAsistir,
            onAplicarPropuestas,
            onGuardar,
            onCargarConflicto,
            onConfirmar,
            onPreguntas,
            onAdoptarContexto,
            onConversar,
            cerrarRef,
            importarPdf,
            onCerrarCaptura,
            onCargarImagenesHero,
            onConfirmarImagenHero,
            onOmitirImagenHero,
            onAbrirVacantes,
            vacantesRef,
            abrirResumen,
            onHeroAnteriores,
            jerarquia,
            onElegirJerarquia,
            onReintentarJerarquia,
            sinPermisoGestion,
            esPropietario,
        )
    }
}
