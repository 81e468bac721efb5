/*
 * Lists the places to go after a vacancy is saved.
 */
package ai.nordaza.mobile

enum class DestinoVacanteGuardada {
    LISTA_VACANTES,
    PREPARAR_PROCESO,
}
