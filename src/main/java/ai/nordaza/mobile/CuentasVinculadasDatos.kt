package ai.nordaza.mobile

/**
 * Link flags from the repository; vinculada reports false for any provider name it does not know.
 */
data class CuentasVinculadasDatos(
    val google: Boolean,
    val facebook: Boolean,
    val puedeVincular: Boolean,
) {
    fun vinculada(provider: String): Boolean =
        when (provider) {
            "google" -> google
            "facebook" -> facebook
            else -> false
        }
}
