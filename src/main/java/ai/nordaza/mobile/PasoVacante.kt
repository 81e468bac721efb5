/*
 * Lists thirteen vacancy steps without extra data; ordinals follow declaration order, ending at
 * REVISION.
 */
package ai.nordaza.mobile

enum class PasoVacante {
    MODALIDAD,
    DESTINO,
    TIPO_DESTINO,
    NOMBRE_DESTINO,
    PAIS,
    CIUDAD,
    UBICACION,
    PLAZAS,
    CONTRATO,
    DURACION,
    FECHA,
    CONDICIONES,
    REVISION,
}
