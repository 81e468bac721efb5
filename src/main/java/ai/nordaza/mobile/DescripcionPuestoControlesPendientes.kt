/*
 * Three pending-section controls keyed by test tag, each relying on the data class default of
 * being disabled.
 */
package ai.nordaza.mobile

internal object DescripcionPuestoControlesPendientes {
    val PUESTO_SUPERIOR = DescripcionPuestoControlPendiente("descripcion-puesto-superior")
    val NODO = DescripcionPuestoControlPendiente("descripcion-puesto-nodo")
    val SUBALTERNOS = DescripcionPuestoControlPendiente("descripcion-puesto-subalternos")
}
