package ai.nordaza.domain

/**
 * Bloque efectivo de la jornada de trabajo.
 */
data class BloqueJornada(
    val dias: Set<DiaSemana>,
    val entradaMinuto: Int,
    val salidaMinuto: Int,
)
