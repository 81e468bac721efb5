package ai.nordaza.application

import java.util.UUID

data class BackendFuncionDraft @JvmOverloads constructor(
    val descripcion: String,
    val orden: Int,
    val contextos: List<String>,
    val nivelRequerido: Int,
    // A fresh random id is generated when none is given.
    val id: String = UUID.randomUUID().toString()
)
