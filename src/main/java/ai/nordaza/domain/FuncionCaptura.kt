/*
 * Defaults give each instance a fresh random UUID id, empty texts and a null nivel.
 */
package ai.nordaza.domain

import java.util.UUID

data class FuncionCaptura @JvmOverloads constructor(
    val id: String = UUID.randomUUID().toString(),
    val texto: String = "",
    val detalle: String = "",
    val nivel: Int? = null
)
