package ai.nordaza.mobile

import ai.nordaza.application.ReglasCapturaPuesto

/**
 * Escala del nivel requerido de experiencia o conocimiento: los niveles 0 a 4 que admite el
 * dominio, con las etiquetas de las preguntas de la captura.
 */
object EscalaExperiencia {
    private val OPCIONES = ReglasCapturaPuesto.OPCIONES_EXPERIENCIA
    private val SIGNIFICADOS = mapOf(
        0 to "No necesita experiencia ni conocimientos previos.",
        1 to "Conoce lo esencial y lo aplica con guía.",
        2 to "Lo aplica con autonomía en las situaciones habituales.",
        3 to "Resuelve situaciones complejas y orienta a otros.",
        4 to "Es referente: domina el tema, lo mejora y lo enseña.",
    )

    val NIVELES: List<Int> = OPCIONES.map { it.valor }

    fun admite(nivel: Int): Boolean = nivel in NIVELES

    fun etiqueta(nivel: Int): String? = OPCIONES.firstOrNull { it.valor == nivel }?.etiqueta

    fun significado(nivel: Int): String? = SIGNIFICADOS[nivel]

    fun primeraEtiqueta(): String = OPCIONES.first().etiqueta

    fun ultimaEtiqueta(): String = OPCIONES.last().etiqueta
}
