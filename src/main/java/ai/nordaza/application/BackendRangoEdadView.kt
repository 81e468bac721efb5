/*
 * Same two Int fields as BackendRangoEdadDraft; the generated copy() lets a caller replace one
 * bound and keep the other.
 */
package ai.nordaza.application

data class BackendRangoEdadView(val minima: Int, val maxima: Int)
