/*
 * Licence input with a required nivel and a tipo that may be null.
 */
package ai.nordaza.application

data class BackendLicenciaDraft(
    val nivel: String,
    val tipo: String?
)
