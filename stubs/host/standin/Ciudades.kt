// Stand-in for the geography service's city search of an organization
// (/api/h05/organizaciones/{org}/geografia/ciudades?pais=&q=): a city catalogue kept in memory,
// searched by country (ISO code or its Spanish name) and by the start of any word of the city's
// name, accents and case aside.
package standin

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a city catalogue in memory, filled through agregar, which builds each id from the country
 * code and the accent-free lowercased name (MX, "Ciudad de México" gives MX-ciudad-de-mexico); the
 * GET route returns buscar's matches as JSON. buscar matches the country by code or Spanish name,
 * finds nothing for a blank query and returns at most 20 cities.
 */
class Ciudades(private val server: StandInServer) {
    class Ciudad(val id: String, val paisCodigo: String, val nombre: String, val region: String, val latitud: Double, val longitud: Double)

    val catalogo = mutableListOf<Ciudad>()

    /** Adds a city to the catalogue. */
    fun agregar(paisCodigo: String, nombre: String, region: String, latitud: Double, longitud: Double): Ciudad = synchronized(server) {
        Ciudad("$paisCodigo-${plano(nombre).replace(Regex("[^a-z0-9]+"), "-")}", paisCodigo, nombre, region, latitud, longitud)
            .also { catalogo += it }
    }

    /** The cities of [pais] (code or Spanish name) whose name has a word starting with [filtro]. */
    fun buscar(pais: String, filtro: String): List<Ciudad> {
        val consulta = plano(filtro).trim()
        return catalogo.filter { ciudad ->
            (ciudad.paisCodigo.equals(pais.trim(), true) || plano(Locale("", ciudad.paisCodigo).getDisplayCountry(Locale("es"))) == plano(pais).trim()) &&
                consulta.isNotEmpty() && (plano(ciudad.nombre).startsWith(consulta) || plano(ciudad.nombre).contains(" $consulta"))
        }.take(20)
    }

    private fun plano(texto: String) =
        Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    init {
        listOf(
            Ciudad("", "ES", "Madrid", "Comunidad de Madrid", 40.4168, -3.7038),
            Ciudad("", "ES", "Barcelona", "Cataluña", 41.3874, 2.1686),
            Ciudad("", "ES", "Valencia", "Comunidad Valenciana", 39.4699, -0.3763),
            Ciudad("", "ES", "Sevilla", "Andalucía", 37.3891, -5.9845),
            Ciudad("", "ES", "Málaga", "Andalucía", 36.7213, -4.4214),
            Ciudad("", "MX", "Ciudad de México", "Ciudad de México", 19.4326, -99.1332),
            Ciudad("", "MX", "Guadalajara", "Jalisco", 20.6597, -103.3496),
            Ciudad("", "MX", "Monterrey", "Nuevo León", 25.6866, -100.3161),
            Ciudad("", "MX", "Mérida", "Yucatán", 20.9674, -89.5926),
            Ciudad("", "CO", "Bogotá", "Cundinamarca", 4.7110, -74.0721),
            Ciudad("", "CO", "Medellín", "Antioquia", 6.2442, -75.5812),
            Ciudad("", "CO", "Cali", "Valle del Cauca", 3.4516, -76.5320),
            Ciudad("", "AR", "Buenos Aires", "Buenos Aires", -34.6037, -58.3816),
            Ciudad("", "AR", "Córdoba", "Córdoba", -31.4201, -64.1888),
            Ciudad("", "AR", "Mendoza", "Mendoza", -32.8895, -68.8458),
            Ciudad("", "CL", "Santiago", "Región Metropolitana", -33.4489, -70.6693),
            Ciudad("", "CL", "Valparaíso", "Valparaíso", -33.0472, -71.6127),
            Ciudad("", "PE", "Lima", "Lima", -12.0464, -77.0428),
            Ciudad("", "PE", "Arequipa", "Arequipa", -16.4090, -71.5375),
        ).forEach { agregar(it.paisCodigo, it.nombre, it.region, it.latitud, it.longitud) }

        server.route("GET", "/api/h05/organizaciones/([^/]+)/geografia/ciudades") { call ->
            server.organizaciones.rol(call.subject(), call.groups[0])
            StandInServer.ok(JSONArray(buscar(call.query["pais"].orEmpty(), call.query["q"].orEmpty()).map { c ->
                JSONObject().put("id", c.id).put("paisCodigo", c.paisCodigo).put("nombre", c.nombre).put("region", c.region)
                    .put("latitud", c.latitud).put("longitud", c.longitud)
            }))
        }
    }
}
