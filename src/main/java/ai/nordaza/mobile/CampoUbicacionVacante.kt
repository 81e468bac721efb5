/*
 * Lists the vacancy location fields: all, country, city and map.
 */
package ai.nordaza.mobile

enum class CampoUbicacionVacante {
    TODOS, PAIS, CIUDAD, MAPA
}
