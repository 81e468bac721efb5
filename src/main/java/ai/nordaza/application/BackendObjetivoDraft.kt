/*
 * Pairs texto with an Int nivelRequerido, the same fields and types as BackendObjetivoView.
 */
package ai.nordaza.application

data class BackendObjetivoDraft(val texto: String, val nivelRequerido: Int)
