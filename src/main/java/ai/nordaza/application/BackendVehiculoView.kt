/*
 * Same three fields as BackendVehiculoDraft, with equals, hashCode and toString generated from all
 * of them.
 */
package ai.nordaza.application

data class BackendVehiculoView(val nivel: String, val tipo: String?, val otroTipo: String?)
