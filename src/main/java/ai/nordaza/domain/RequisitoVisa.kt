/*
 * Visa requirement level paired with the country strings it applies to.
 */
package ai.nordaza.domain

data class RequisitoVisa(
    val nivel: NivelRequisito,
    val paises: List<String>,
)
