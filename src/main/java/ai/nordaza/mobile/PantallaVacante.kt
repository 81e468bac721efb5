/*
 * Declares four fixed constants, SELECCION through LISTA_VACANTES.
 */
package ai.nordaza.mobile

enum class PantallaVacante {
    SELECCION, FORMULARIO, GUARDADA, LISTA_VACANTES
}
