package ai.nordaza.mobile

/**
 * Screen snapshot where a null provider flag means the status is not loaded, which blocks
 * vincular.
 */
data class CuentasVinculadasEstado(
    val cargando: Boolean = false,
    val google: Boolean? = null,
    val facebook: Boolean? = null,
    val puedeVincular: Boolean = false,
    val vinculando: String? = null,
    val mensaje: String? = null,
    val error: String? = null,
)
