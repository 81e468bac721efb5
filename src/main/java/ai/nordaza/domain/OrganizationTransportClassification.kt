/*
 * Maps each transport failure category to its own diagnostic code, which a Transport load result
 * reports as its diagnosticCode.
 */
package ai.nordaza.domain

/**
 * Categoría mínima de fallo de transporte.
 */
enum class OrganizationTransportClassification(
    val diagnosticCode: OrganizationDiagnosticCode,
) {
    READ_TIMEOUT(OrganizationDiagnosticCode.TRANSPORT_READ),
    CONNECT_TIMEOUT(OrganizationDiagnosticCode.TRANSPORT_CONNECT),
    DNS(OrganizationDiagnosticCode.TRANSPORT_DNS),
    TLS(OrganizationDiagnosticCode.TRANSPORT_TLS),
    CONNECTION_RESET(OrganizationDiagnosticCode.TRANSPORT_RESET),
    IO(OrganizationDiagnosticCode.TRANSPORT_IO),
    /**
     * Catch-all category, with its own TRANSPORT_OTHER code.
     */
    OTHER(OrganizationDiagnosticCode.TRANSPORT_OTHER),
}
