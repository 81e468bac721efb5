package ai.nordaza.domain

/** Requisito de licencia: nivel y tipo opcional en texto libre. */
data class RequisitoLicencia(
    val nivel: NivelRequisito,
    val tipo: String?,
)
