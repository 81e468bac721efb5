package ai.nordaza.mobile

import androidx.compose.runtime.Composable

/**
 * Every action except closing is dropped while selectorController is null; closing always reaches
 * the activity.
 */
@Composable
internal fun MainActivity.OrganizacionSelectorContent(state: OrganizacionSelectorState) {
    // The controller is read when each callback runs, not when the surface is composed.
    OrganizacionSelectorSurface(
        state,
        { selectorController?.editarNombre(it) },
        { selectorController?.nueva() },
        { selectorController?.crear() },
        { selectorController?.reintentar() },
        { selectorController?.seleccionar(it) },
        { selectorController?.cancelarCreacion() },
        ::cerrarSelectorOrganizacion,
    )
}
