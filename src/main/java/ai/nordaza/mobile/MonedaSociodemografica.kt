package ai.nordaza.mobile

/**
 * Monedas de la aspiración salarial; son las de `MonedaReferencia` del dominio, con el código
 * ISO 4217 como nombre de la constante.
 */
enum class MonedaSociodemografica(override val nombre: String, val simbolo: String) : MonedaBuscable {
    DOP("Peso dominicano", "RD$"),
    USD("Dólar estadounidense", "US$"),
    EUR("Euro", "€");

    override val codigo: String get() = name
    val etiqueta: String get() = "$codigo · $nombre"
}
