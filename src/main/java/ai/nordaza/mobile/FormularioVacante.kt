/*
 * Holds the vacancy form's raw input as strings and optional choices, and turns it into Spanish
 * messages for the user. errores checks each rule in a fixed order against the nodes and countries
 * passed in. An empty result means every rule passed. fechaValida is used by that check and can
 * also be called on its own.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationalNodeType
import java.text.SimpleDateFormat
import java.util.Locale

data class FormularioVacante(
    val nodoIds: Set<String> = emptySet(),
    val agregarUbicacion: Boolean = false,
    val nuevaUbicacion: String = "",
    val plazas: String = "1",
    val tipoContrato: TipoContratoVacante? = null,
    val duracion: String = "",
    val unidadDuracion: UnidadDuracionVacante = UnidadDuracionVacante.MESES,
    val fechaIncorporacion: String = "",
    val condicionesParticulares: String = "",
    val modalidad: ModalidadTrabajo? = null,
    val tipoNuevoNodo: OrganizationalNodeType? = null,
    val paisUbicacion: String = "",
    val ciudadUbicacion: CiudadVacante? = null,
    val ubicacion: UbicacionVacante? = null,
    val pasoConversacion: String = ""
) {
    /**
     * Each failing rule adds its own message, so several can appear at once. With the default
     * empty nodos, a form that picks an existing node finds no type, so once modalidad is set it
     * always gets the compatibility message.
     */
    fun errores(nodos: List<NodoVacante> = emptyList(), paises: List<String> = emptyList()): List<String> = buildList {
        if (modalidad == null) add("Selecciona la modalidad de trabajo.")
        // && binds tighter than ||. Creating a new destination requires that no ids are selected;
        // otherwise exactly one id must be selected, so both none and two fail.
        if (agregarUbicacion && nodoIds.isEmpty() != true || !agregarUbicacion && nodoIds.size != 1) add("Selecciona un destino o crea uno nuevo.")
        if (agregarUbicacion && nuevaUbicacion.isBlank()) add("Escribe el nombre del nuevo destino.")
        // Only the first node in nodos whose id is selected is used; a new destination uses the
        // name of tipoNuevoNodo.
        val tipoDestino = if (agregarUbicacion) tipoNuevoNodo?.name else nodos.firstOrNull { it.id in nodoIds }?.tipo
        if (modalidad != null && (tipoDestino == null || !modalidad.acepta(tipoDestino))) add("Selecciona un tipo de destino compatible con la modalidad de trabajo.")
        if (modalidad?.requiereUbicacion == true) {
            // For an existing node, the node's own ubicacion wins; the form's ubicacion is used
            // only when the node is not found or has none.
            val ubicacionDestino = if (agregarUbicacion) ubicacion else nodos.firstOrNull { it.id in nodoIds }?.ubicacion ?: ubicacion
            // An empty paises list skips the country check in the else branch.
            if (ubicacionDestino?.valida() != true) add("Selecciona el país y la ciudad; después elige si deseas señalar una ubicación específica.")
            else if (paises.isNotEmpty() && ubicacionDestino.pais !in paises) add("La ubicación debe estar en uno de los países de tu organización.")
        }
        if (nuevaUbicacion.length > 160) add("El nombre de la ubicación admite hasta 160 caracteres.")
        // Non-numeric text gives null, which falls outside the range, so "abc", "0" and "1000" all
        // fail.
        if (plazas.toIntOrNull() !in 1..999) add("Indica una cantidad de plazas entre 1 y 999.")
        if (tipoContrato == null) add("Selecciona el tipo de contratación.")
        // duracion is checked only for TEMPORAL contracts, and unidadDuracion is never validated.
        if (tipoContrato == TipoContratoVacante.TEMPORAL && duracion.toIntOrNull() !in 1..999) add("Indica cuánto durará la contratación temporal.")
        if (!fechaValida(fechaIncorporacion)) add("Selecciona la fecha requerida de inicio de labores.")
        if (condicionesParticulares.length > 2000) add("Las condiciones particulares admiten hasta 2000 caracteres.")
    }

    companion object {
        // Strict yyyy-MM-dd: the parsed date must format back to exactly the same text.
        fun fechaValida(value: String): Boolean = runCatching {
            // A new formatter is built on each call. The regex runs before parsing, so badly
            // shaped text yields null and compares false, and getOrDefault turns any parse
            // exception into false.
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
                .takeIf { value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
                ?.let { formato -> formato.parse(value)?.let { formato.format(it) == value } } == true
        }.getOrDefault(false)
    }
}
