/*
 * Lets the user pick a country from a dropdown and then search for a city in it, and reports each
 * choice as a new FormularioVacante through onChange. The search text, results and error are kept
 * locally and reset whenever the country changes. A LaunchedEffect keyed on country and text runs
 * each lookup on the IO dispatcher. Picking a result writes both the city and a city-precision
 * location built from that city's name, region, coordinates and id. The caller owns the form: this
 * composable only reads it and sends out copies.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Country and city of a location: the country comes from paises, the city from the organization's
 * city catalogue; choosing a city sets ciudadUbicacion and a city-precision ubicacion.
 */
@Composable
fun UbicacionVacanteEditor(
    paises: List<String>,
    formulario: FormularioVacante,
    enabled: Boolean,
    onChange: (FormularioVacante) -> Unit,
) {
    val context = LocalContext.current
    // Created once per Context and reused across recompositions, so every search goes through the
    // same client.
    val ciudades = remember(context) { HttpCiudadesVacante(context) }
    val countryMenu = remember { mutableStateOf(false) }
    val cityMenu = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the country menu read the newest callback and form without being
    // rebuilt each time they change.
    val edit = rememberUpdatedState(onChange)
    val latest = rememberUpdatedState(formulario)
    val pais = formulario.paisUbicacion
    // Keyed on pais, so choosing another country starts again with an empty filter, no results and
    // no error.
    var filtro by remember(pais) { mutableStateOf("") }
    var encontradas by remember(pais) { mutableStateOf(emptyList<CiudadVacante>()) }
    var error by remember(pais) { mutableStateOf<String?>(null) }
    // Restarts on every change of country or search text and cancels the earlier search, so a slow
    // reply cannot overwrite newer results.
    LaunchedEffect(pais, filtro) {
        error = null
        // A blank country or blank text clears the results without sending a request.
        encontradas = if (pais.isBlank() || filtro.isBlank()) {
            emptyList()
        } else {
            runCatching { withContext(Dispatchers.IO) { ciudades.buscar(pais, filtro.trim()) } }
                .getOrElse {
                    // runCatching also catches the CancellationException of a restarted effect;
                    // rethrowing it keeps a superseded search from showing the error message.
                    if (it is CancellationException) throw it
                    error = "No pudimos consultar las ciudades. Intenta de nuevo."
                    emptyList()
                }
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            OutlinedButton(
                onClick = { countryMenu.value = true },
                enabled = enabled,
                modifier = Modifier.testTag("ubicacion-pais"),
            ) { Text(pais.ifBlank { "Selecciona el país" }) }
            DropdownMenu(expanded = countryMenu.value, onDismissRequest = { countryMenu.value = false }) {
                CountryMenuContent(paises, cityMenu, pais, edit, latest, countryMenu).invoke(this)
            }
        }
        if (pais.isNotBlank()) {
            formulario.ciudadUbicacion?.let { Text("Ciudad: ${it.nombre} · ${it.region}") }
            // Input is cut to 100 characters, and any typing reopens the results list.
            OutlinedTextField(
                value = filtro,
                onValueChange = {
                    filtro = it.take(100)
                    cityMenu.value = true
                },
                enabled = enabled,
                singleLine = true,
                label = { Text("Busca la ciudad") },
                modifier = Modifier.fillMaxWidth().testTag("ubicacion-ciudad-busqueda"),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Results are listed only while the flag is set; picking a city clears it, so the list
            // stays hidden until the user types again.
            if (cityMenu.value) {
                encontradas.forEach { ciudad ->
                    TextButton(
                        onClick = {
                            cityMenu.value = false
                            onChange(
                                formulario.copy(
                                    ciudadUbicacion = ciudad,
                                    ubicacion = UbicacionVacante(
                                        pais = pais,
                                        ciudad = ciudad.nombre,
                                        region = ciudad.region,
                                        latitud = ciudad.latitud,
                                        longitud = ciudad.longitud,
                                        precision = PrecisionUbicacion.CIUDAD,
                                        ciudadId = ciudad.id,
                                    ),
                                ),
                            )
                        },
                        enabled = enabled,
                        modifier = Modifier.testTag("ubicacion-ciudad-${ciudad.id}"),
                    ) { Text("${ciudad.nombre} · ${ciudad.region}") }
                }
            }
        }
    }
}
