/*
 * Each extension hands the activity and its area's state to that area's content. The first three
 * build a content object and invoke it right away. The vacancy and selector variants pass the
 * state straight through.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.SessionSnapshot
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Las superficies que ContenidoPrincipal entrega al shell, unidas a su contenido en cada área.

@Composable
internal fun MainActivity.ContenidoOrganizacion(snapshot: SessionSnapshot) =
    remember(this, snapshot) { MainActivityOrganizacionContent(snapshot, this) }()

/**
 * This object is not remembered, unlike the organization content, so a new one is built on every
 * recomposition.
 */
@Composable
internal fun MainActivity.ContenidoInicioGuiado(estado: InicioGuiadoState) = InicioGuiadoContent(this, estado)()

@Composable
internal fun MainActivity.ContenidoProcesos(estado: ProcesosState) = ProcesosSurfaceContent(this, estado)()

@Composable
internal fun MainActivity.ContenidoVacante(estado: VacanteState) = VacanteContent(estado, this)

@Composable
internal fun MainActivity.SelectorOrganizacion(estado: OrganizacionSelectorState) = OrganizacionSelectorContent(estado)
