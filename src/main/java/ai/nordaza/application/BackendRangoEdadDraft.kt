/*
 * Holds the minima and maxima bounds as plain Ints, mirroring BackendRangoEdadView field for
 * field.
 */
package ai.nordaza.application

data class BackendRangoEdadDraft(val minima: Int, val maxima: Int)
