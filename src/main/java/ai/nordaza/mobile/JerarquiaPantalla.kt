/*
 * Screen state that starts with loading set to true, holding an optional graph, a pending request
 * and an error message.
 */
package ai.nordaza.mobile

data class JerarquiaPantalla(val grafo: JerarquiaGrafo? = null, val cargando: Boolean = true,
    val pendiente: SolicitudJerarquia? = null, val error: String? = null)
