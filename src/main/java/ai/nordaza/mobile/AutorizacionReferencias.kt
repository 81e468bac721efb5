/*
 * Bundles an authorization state with counts of references by response.
 */
package ai.nordaza.mobile

data class AutorizacionReferencias(
    val estado: EstadoAutorizacionReferencias,
    val total: Int,
    val autorizadas: Int,
    val noAutorizadas: Int,
    val sinRespuesta: Int
)
