package ai.nordaza.mobile

/**
 * Fila inicial del formulario: una sola función, la número 1, con los demás
 * campos por defecto.
 */
private fun primeraFuncionVacia(): List<FuncionPrincipalFormulario> =
    listOf(
        FuncionPrincipalFormulario(
            order = 1,
        ),
    )
