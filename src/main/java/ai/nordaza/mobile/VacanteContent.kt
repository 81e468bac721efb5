/*
 * Binds VacanteSurface's callbacks to MainActivity: each event either navigates through
 * abrirPuestos, abrirMensajes or abrirInvitaciones, or goes to the activity's vacanteController.
 * Edit, create, start-new and publish calls are wrapped in activity.gestionar. The controller is
 * reached with safe calls, so when it is null the controller call is skipped.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable

@Composable
internal fun VacanteContent(
    state: VacanteState,
    activity: MainActivity
) {
    VacanteSurface(
        state = state,
        onPrepare = { puesto ->
            if (puesto.puedeCrearVacante) {
                // Preparing needs both puedeCrearVacante and a selected organization with
                // canManage true; a null organization falls through to opening that puesto
                // instead.
                if (activity.organizacionSeleccionada()?.canManage == true) {
                    activity.vacanteController?.preparar(puesto)
                } else {
                    activity.abrirPuestos(puesto.puestoId, crearNuevo = false)
                }
            } else {
                activity.abrirPuestos(puesto.puestoId, crearNuevo = false)
            }
        },
        onOpenPuestos = { activity.abrirPuestos(null, crearNuevo = true) },
        onEdit = { formulario ->
            activity.gestionar { activity.vacanteController?.editar(formulario) }
        },
        onCreate = {
            activity.gestionar { activity.vacanteController?.crear() }
        },
        onRetry = { activity.vacanteController?.reintentar() },
        onOpenMessages = activity::abrirMensajes,
        onRecover = { resumen ->
            activity.vacanteController?.recuperar(resumen)
        },
        onStartNew = {
            activity.gestionar { activity.vacanteController?.nuevo() }
        },
        onOpenPuesto = { puestoId ->
            activity.abrirPuestos(puestoId, crearNuevo = false)
        },
        onOpenInvitaciones = activity::abrirInvitaciones,
        onPublish = {
            activity.gestionar { activity.vacanteController?.crearYLanzar() }
        }
    )
}
