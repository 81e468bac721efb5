/*
 * Partially filled DescripcionPuestoV1Draft in which every field may be omitted: scalars default
 * to null and lists default to empty. accountability is a bare Int here, with no NivelUnoACinco
 * check.
 */
package ai.nordaza.domain

data class DescripcionPuestoV1Draft(
    val accountability: Int? = null,
    val objetivo: ObjetivoGeneralDraft? = null,
    val funciones: List<FuncionPrincipalDraft> = emptyList(),
    val nivelAcademico: NivelAcademico? = null,
    val formacionesAceptables: String? = null,
    val competencias: List<Competencia> = emptyList(),
    val jornada: List<BloqueJornadaDraft> = emptyList(),
    val salario: SalarioReferencia? = null,
    val condiciones: CondicionesPuesto? = null,
)
