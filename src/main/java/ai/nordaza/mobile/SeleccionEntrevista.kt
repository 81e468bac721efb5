package ai.nordaza.mobile

/**
 * Whether a candidate is selected for interview, with the server version of that selection. A
 * candidate the server sent no selection for counts as not selected at version 0.
 */
data class SeleccionEntrevista(
    val seleccionado: Boolean = false,
    val version: Long = 0,
)
