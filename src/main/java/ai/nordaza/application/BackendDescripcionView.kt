/*
 * Holds a read-only snapshot of one position description, keyed by puesto and organization ids
 * with version and revision numbers and nested view sections.
 */
package ai.nordaza.application

/**
 * Objective, salary, conditions, accountability and academic fields may be null; the list fields
 * are non-null.
 */
data class BackendDescripcionView(
    val puestoId: String,
    val organizacionId: String,
    val version: Int,
    val revision: Int,
    val accountability: Int?,
    val objetivo: BackendObjetivoView?,
    val funciones: List<BackendFuncionView>,
    val nivelAcademico: String?,
    val formacionesAceptables: String?,
    val competencias: List<String>,
    val jornada: List<BackendJornadaView>,
    val salario: BackendSalarioView?,
    val condiciones: BackendCondicionesView?
)
