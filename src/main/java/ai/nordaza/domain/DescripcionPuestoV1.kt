/*
 * Immutable record of a DescripcionPuestoV1 keyed by puestoId and organizacionId. version defaults
 * to 1, revision must always be given, and accountability holds a validated NivelUnoACinco rather
 * than a raw number.
 */
package ai.nordaza.domain

data class DescripcionPuestoV1(
    val puestoId: PuestoId,
    val organizacionId: OrganizationId,
    val version: Int = 1,
    val revision: Int,
    val accountability: NivelUnoACinco?,
    val objetivo: ObjetivoGeneral?,
    val funciones: List<FuncionPrincipal>,
    val nivelAcademico: NivelAcademico?,
    val formacionesAceptables: String?,
    val competencias: List<Competencia>,
    val jornada: List<BloqueJornada>,
    val salario: SalarioReferencia?,
    val condiciones: CondicionesPuesto?,
)
