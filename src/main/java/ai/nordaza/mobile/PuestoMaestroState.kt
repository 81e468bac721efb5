/*
 * Immutable snapshot of the puesto screens, replaced whole by the coordinator through copy.
 * desplegado holds the id of the expanded puesto, which editar matches against puestos, and
 * descripcionLista keeps one flag per puesto id.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.PuestoId
import ai.nordaza.domain.PuestoMaestro

data class PuestoMaestroState(
    val selectedOrganizationName: String,
    val puestos: List<PuestoMaestro> = emptyList(),
    val selected: PuestoMaestro? = null,
    val screen: PuestoMaestroScreen = PuestoMaestroScreen.LIST,
    val busy: Boolean = false,
    val notice: String? = null,
    val errorCause: String? = null,
    val loginRequired: Boolean = false,
    val desplegado: PuestoId? = null,
    val descripcionLista: Map<PuestoId, Boolean> = emptyMap(),
    val avisoPuesto: String? = null,
)
