/*
 * Models each outcome of loading the organization list as one sealed state, so a `when` over it
 * can be exhaustive. Every state exposes a diagnosticCode that is fixed per state, except
 * Transport, which takes it from its transport classification.
 */
package ai.nordaza.domain

/**
 * Resultado del listado de organizaciones como estados observables.
 */
sealed interface OrganizationLoadResult {

    /** Indicador explícito de carga en curso (mínimo observable en UI). */
    data object Loading : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.LOADING
    }

    /**
     * Holds the loaded organizations; an empty list has its own state, Empty.
     */
    data class Ready(val organizations: List<Organization>) : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.READY
    }

    /** Lista HTTP/cuerpo válido pero vacía. */
    data object Empty : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.LIST_EMPTY
    }

    /**
     * Kept apart from Forbidden, each with its own diagnostic code.
     */
    data object Unauthorized : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.UNAUTHORIZED
    }

    data object Forbidden : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.FORBIDDEN
    }

    data object BodyUnmapped : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.BODY_UNMAPPED
    }

    /**
     * Keeps the raw status code, since its diagnosticCode is HTTP_OTHER for every status.
     */
    data class HttpOther(val statusCode: Int) : OrganizationLoadResult {
        override val diagnosticCode: OrganizationDiagnosticCode =
            OrganizationDiagnosticCode.HTTP_OTHER
    }

    data class Transport(
        val classification: OrganizationTransportClassification,
        /** Nombre simple de la clase de excepción (sin mensaje crudo). */
        val exceptionSimpleName: String,
    ) : OrganizationLoadResult {
        /**
         * Derived from the classification: for example, Transport(DNS, name) reports
         * TRANSPORT_DNS.
         */
        override val diagnosticCode: OrganizationDiagnosticCode =
            classification.diagnosticCode
    }

    val diagnosticCode: OrganizationDiagnosticCode
}
