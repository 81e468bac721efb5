/*
 * Groups the parts of a description draft; list fields are non-null and use an empty list when
 * nothing is given.
 */
package ai.nordaza.application

/**
 * Condiciones nests the whole conditions draft, so it can be null.
 */
data class BackendDescripcionDraft(
    val accountability: Int?,
    val objetivo: BackendObjetivoDraft?,
    val funciones: List<BackendFuncionDraft>,
    val nivelAcademico: String?,
    val formacionesAceptables: String?,
    val competencias: List<String>,
    val jornada: List<BackendJornadaDraft>,
    val salario: BackendSalarioDraft?,
    val condiciones: BackendCondicionesDraft?,
)
