package ai.nordaza.domain

/** Rango de edad con mínima y máxima. */
data class RangoEdad(
    val minima: Int,
    val maxima: Int,
)
