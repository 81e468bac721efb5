package ai.nordaza.mobile

/** Referencia laboral de la vista del candidato. */
data class ReferenciaCandidato(
    val referencia: String,
    val lugarId: String,
    val lugar: String,
    val autoriza: Boolean?,
    val nombreJefe: String?,
    val telefonoJefe: String?,
)
