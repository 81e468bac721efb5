/*
 * Holds editable scheduling settings with defaults for a blank draft.
 */
package ai.nordaza.mobile

data class BorradorAgenda(
    val zonaHoraria: String = "",
    val duracionMinutos: Int = 30,
    val modalidad: String = "PRESENCIAL",
    val direccion: String = "",
    val enlaceReunion: String = "",
    val rangos: List<RangoEntrevista> = emptyList(),
    val plataformaVideo: String = "EXTERNA"
)
