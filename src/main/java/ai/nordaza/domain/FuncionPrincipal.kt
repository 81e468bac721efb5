/*
 * Holds an ordered description with context strings and a required NivelExperiencia; omitting id
 * assigns a new random UUID.
 */
package ai.nordaza.domain

import java.util.UUID

data class FuncionPrincipal(
    val descripcion: String,
    val orden: Int,
    val contextos: List<String>,
    val nivelRequerido: NivelExperiencia,
    val id: String = UUID.randomUUID().toString()
)
