package ai.nordaza.mobile

/**
 * Lo que la búsqueda de monedas compara: el código ISO y el nombre.
 */
interface MonedaBuscable {
    val codigo: String
    val nombre: String
}
