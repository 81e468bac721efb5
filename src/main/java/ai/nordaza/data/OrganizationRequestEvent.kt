/*
 * Holds the outcome of one organization request and formats it as a single key=value log line.
 */
package ai.nordaza.data

data class OrganizationRequestEvent(
    val bearerUtf8Bytes: Int, val diagnosticCode: String, val statusCode: Int?, val exceptionSimpleName: String?,
) {
    /**
     * A null status or exception is left out entirely rather than printed as null.
     */
    fun safeLogLine(): String = buildString {
        append("ORG_REQUEST bearerUtf8Bytes=").append(bearerUtf8Bytes)
        append(" diagnostic=").append(diagnosticCode)
        statusCode?.let { append(" status=").append(it) }
        exceptionSimpleName?.let { append(" exception=").append(it) }
    }
}
