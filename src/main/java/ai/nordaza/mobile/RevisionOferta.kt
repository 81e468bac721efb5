/*
 * Pairs contenidoHuella with the list of CorreccionOferta entries for an offer review.
 */
package ai.nordaza.mobile

data class RevisionOferta(
    val contenidoHuella: String,
    val correcciones: List<CorreccionOferta>
)
