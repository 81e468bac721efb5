/*
 * Holds one draft main function, with a fresh random UUID id unless one is given.
 */
package ai.nordaza.domain

import java.util.UUID

data class FuncionPrincipalDraft(
    val descripcion: String,
    val orden: Int,
    val contextos: List<String>,
    val nivelRequerido: Int,
    val id: String = UUID.randomUUID().toString()
)
