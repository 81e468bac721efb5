/*
 * A single-method contract that returns the cities matching a country and filter text, so a lambda
 * can implement it.
 */
package ai.nordaza.mobile

fun interface CiudadesVacanteSource {
    fun buscar(pais: String, filtro: String): List<CiudadVacante>
}
