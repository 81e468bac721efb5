package ai.nordaza.application

/** Reporte del test operativo. */
data class DiagnosticReport(
    val rejection: String,
    val overrideIntegrity: String,
)
