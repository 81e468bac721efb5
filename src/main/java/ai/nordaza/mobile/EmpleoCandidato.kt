package ai.nordaza.mobile

/** Un puesto/empresa donde laboró el candidato. */
data class EmpleoCandidato(
    val empresa: String,
    val puesto: String,
    val fechaIngreso: String
)
