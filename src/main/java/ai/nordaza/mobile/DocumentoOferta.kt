package ai.nordaza.mobile

// ── documento dentro de una oferta ─────────────────────────────────────────
data class DocumentoOferta(val documentoId: String, val tipo: String)
