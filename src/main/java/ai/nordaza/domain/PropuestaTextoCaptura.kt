/*
 * Text proposal record; @JvmOverloads exposes the default-argument constructors to Java, and each
 * omitted id becomes a fresh random UUID.
 */
package ai.nordaza.domain

import java.util.UUID

data class PropuestaTextoCaptura @JvmOverloads constructor(
    val id: String = UUID.randomUUID().toString(),
    val campo: CampoTextoCaptura = CampoTextoCaptura.OBJETIVO,
    val texto: String = "",
    val fuente: String = "",
    val funcionId: String? = null
)
