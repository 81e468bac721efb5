/*
 * Holds one function; unlike BackendFuncionDraft, an omitted id stays empty rather than random.
 */
package ai.nordaza.application

data class BackendFuncionView @JvmOverloads constructor(
    val descripcion: String,
    val orden: Int,
    val contextos: List<String>,
    val nivelRequerido: Int,
    val id: String = ""
)
