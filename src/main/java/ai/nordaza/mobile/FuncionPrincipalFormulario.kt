package ai.nordaza.mobile

/**
 * Fila editable de una función principal; el nivel queda sin elegir hasta que el usuario lo marca.
 */
data class FuncionPrincipalFormulario(
    val descripcion: String = "",
    val orden: Int,
    val contextos: List<String> = emptyList(),
    val nivelRequerido: Int? = null,
)
