/*
 * Holds an objective with its level as a plain Int, without range check.
 */
package ai.nordaza.domain

data class ObjetivoGeneralDraft(val texto: String, val nivelRequerido: Int)
