package ai.nordaza.mobile

/**
 * Una función con los botones que su fila ofrece: quitar y, en la última, agregar.
 */
data class FuncionPrincipalPresentacion(
    val funcion: FuncionPrincipalFormulario,
    val ofreceQuitar: Boolean,
    val ofreceAgregar: Boolean,
)
