package ai.nordaza.domain

/** Bloque de jornada en borrador mientras el usuario completa el formulario. */
data class BloqueJornadaDraft(
    val dias: Set<DiaSemana>,
    val entradaMinuto: Int,
    val salidaMinuto: Int,
)
