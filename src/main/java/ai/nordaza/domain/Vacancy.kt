/*
 * Immutable value record linking a VacancyId to a PuestoId and a PositionId, with an optional
 * overrideValue that defaults to null.
 */
package ai.nordaza.domain

data class Vacancy(
    val id: VacancyId,
    val puestoId: PuestoId,
    val positionId: PositionId,
    val overrideValue: String? = null,
)
