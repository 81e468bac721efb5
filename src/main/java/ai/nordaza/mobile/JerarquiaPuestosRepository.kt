/*
 * Loads the position hierarchy graph, or saves a request and returns the resulting graph.
 */
package ai.nordaza.mobile

internal interface JerarquiaPuestosRepository {
    fun cargar(): JerarquiaGrafo
    fun guardar(request: SolicitudJerarquia): JerarquiaGrafo
}
