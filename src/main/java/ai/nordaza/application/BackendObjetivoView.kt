/*
 * Same texto and nivelRequerido fields as BackendObjetivoDraft, with value-based equals and
 * hashCode from the data class.
 */
package ai.nordaza.application

data class BackendObjetivoView(val texto: String, val nivelRequerido: Int)
