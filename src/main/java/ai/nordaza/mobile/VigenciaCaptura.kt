/*
 * Pairs a revision with a generation; data-class equality compares both.
 */
package ai.nordaza.mobile

data class VigenciaCaptura(val revision: Long, val generacion: Long)
