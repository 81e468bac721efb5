package ai.nordaza.mobile

/**
 * Las filas de funciones y si la sección ofrece agregar por su cuenta, cuando no hay ninguna fila.
 */
data class FuncionesPrincipalesPresentacion(
    val funciones: List<FuncionPrincipalPresentacion>,
    val ofreceAgregarSinFunciones: Boolean,
)
