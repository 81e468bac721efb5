/*
 * Holds a non-null nivel with nullable tipo and otroTipo strings, the same shape as
 * BackendVehiculoView.
 */
package ai.nordaza.application

data class BackendVehiculoDraft(val nivel: String, val tipo: String?, val otroTipo: String?)
