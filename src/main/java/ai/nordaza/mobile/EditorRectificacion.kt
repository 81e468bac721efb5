package ai.nordaza.mobile

// ── configuración del editor de rectificación ──────────────────────────────
data class EditorRectificacion(
    val tipo: String,
    val valorOriginal: ValorEntrevista?,
    val opciones: List<OpcionRectificacion> = emptyList()
)
