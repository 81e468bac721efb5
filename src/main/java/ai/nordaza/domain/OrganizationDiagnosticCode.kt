/*
 * Enumerates organization diagnostics, each with a fixed ORG-prefixed string value, covering ready
 * and loading states, HTTP and authorization outcomes, unmapped or empty responses, and transport
 * failures split by kind.
 */
package ai.nordaza.domain

enum class OrganizationDiagnosticCode(val value: String) {
    READY("ORG-READY"),
    LOADING("ORG-LOADING"),
    HTTP_OTHER("ORG-HTTP-OTHER"),
    UNAUTHORIZED("ORG-UNAUTHORIZED"),
    FORBIDDEN("ORG-FORBIDDEN"),
    BODY_UNMAPPED("ORG-BODY-UNMAPPED"),
    LIST_EMPTY("ORG-LIST-EMPTY"),
    TRANSPORT_READ("ORG-TRANSPORT-READ"),
    TRANSPORT_CONNECT("ORG-TRANSPORT-CONNECT"),
    TRANSPORT_DNS("ORG-TRANSPORT-DNS"),
    TRANSPORT_TLS("ORG-TRANSPORT-TLS"),
    TRANSPORT_RESET("ORG-TRANSPORT-RESET"),
    TRANSPORT_IO("ORG-TRANSPORT-IO"),
    TRANSPORT_OTHER("ORG-TRANSPORT-OTHER");
}
