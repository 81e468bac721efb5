/*
 * Holds one interview field under verification. Only campo, etiqueta and valor are required; the
 * rest default to unverified, empty notes or null.
 */
package ai.nordaza.mobile

data class DatoVerificacionEntrevista(
    val campo: String,
    val etiqueta: String,
    val valor: String?,
    val verificado: Boolean = false,
    val observaciones: String = "",
    val campoPrincipal: String? = null,
    val editor: EditorRectificacion? = null,
    val valorConfirmado: ValorEntrevista? = null,
    val textoConfirmado: String? = null,
    val capacidadId: String? = null,
)
