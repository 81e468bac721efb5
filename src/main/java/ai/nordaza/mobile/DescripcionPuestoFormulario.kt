package ai.nordaza.mobile

/**
 * Fila inicial del formulario: una sola función, la número 1, con los demás
 * campos por defecto.
 */
internal fun primeraFuncionVacia(): List<FuncionPrincipalFormulario> =
    listOf(
        FuncionPrincipalFormulario(
            orden = 1,
        ),
    )
