/*
 * Carries a description view and a cause string, and either one may be null.
 */
package ai.nordaza.application

data class BackendDescripcionResult(
    val value: BackendDescripcionView?,
    val cause: String?,
)
