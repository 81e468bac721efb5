/*
 * Candidate details for an offer, each defaulting to an empty string.
 */
package ai.nordaza.mobile

data class CandidatoOferta(
    val nombreCompleto: String = "",
    val identificacion: String = "",
    val nacionalidad: String = "",
    val direccion: String = "",
    val telefono: String = ""
)
