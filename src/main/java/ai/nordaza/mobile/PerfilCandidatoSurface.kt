/*
 * Shows one candidate's profile as a column of labeled lines. Each line takes the profile field,
 * or the candidate record where the profile lacks it, and the local dato helper drops any line
 * whose value is null or blank. Salary, availability and training lines are built from their
 * optional parts, and comparison lines appear only when comparacion is true.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * A candidate's profile as the process sees it. [comparacion] adds the experience comparison the
 * ranking is built on; the agenda shows the profile without it.
 */
@Composable
fun PerfilCandidatoSurface(detalle: DetalleCandidatoProceso, comparacion: Boolean) {
    val candidato = detalle.candidato
    val perfil = detalle.perfil
    // The photo is decoded again only when perfil?.foto changes, not on every recomposition, and a
    // null result shows no image.
    val foto = remember(perfil?.foto) { decodificarFotoCandidato(perfil?.foto) }
    @Composable
    fun dato(etiqueta: String, valor: String?) {
        // A null or blank value produces no line; this is how every optional field below stays
        // hidden.
        if (!valor.isNullOrBlank()) Text("$etiqueta: $valor", style = MaterialTheme.typography.bodyMedium)
    }
    Column(
        Modifier.fillMaxWidth().testTag("perfil-candidato-${candidato.aplicacionId}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        foto?.let { Image(it, contentDescription = "Foto de ${candidato.nombre}", modifier = Modifier.size(96.dp)) }
        Text(perfil?.nombreCompleto ?: candidato.nombre, style = MaterialTheme.typography.titleLarge)
        dato("Correo", candidato.email)
        dato("Teléfono", perfil?.telefonoMovil)
        dato("Fecha de nacimiento", perfil?.fechaNacimiento)
        dato("Estado civil", perfil?.estadoCivil)
        dato("Nivel académico", perfil?.nivelAcademico)
        dato("Título", perfil?.titulo)
        // The city comes from the profile, else from the candidate. With neither a city nor a
        // country, the joined string is empty and dato skips the line, while "Quito" with no
        // country gives "Residencia: Quito".
        dato("Residencia", listOfNotNull(perfil?.ciudad ?: candidato.ciudad, perfil?.pais).joinToString(", "))
        dato("Situación laboral", perfil?.situacionLaboral)
        perfil?.empleoActual?.let {
            dato("Empleo actual", "${it.puesto} en ${it.empresa} desde ${it.fechaIngreso}")
        }
        dato(
            "Aspiración salarial",
            detalle.aspiracionSalarial?.let { "$it ${detalle.moneda.orEmpty()} ${detalle.periodicidad.orEmpty()}".trim() },
        )
        detalle.salarioRequerido?.let {
            dato(
                "Salario del puesto",
                listOfNotNull(it.minimo, it.maximo).joinToString(" – ") +
                    " ${it.moneda.orEmpty()} ${it.periodicidad.orEmpty()}".trimEnd(),
            )
        }
        dato("Jornada", detalle.jornada)
        detalle.disponibilidad?.let { dato("Disponibilidad", listOfNotNull(it.tipo, it.fecha).joinToString(" · ")) }
        detalle.formacionRequerida?.let {
            dato("Formación requerida", listOfNotNull(it.minimo, it.maximo, it.formacionesAceptables).joinToString(" · "))
        }
        IndicadoresCandidato(candidato)
        if (comparacion) {
            candidato.comparacion.forEach {
                // " · requerido" is added only when requerido is non-null.
                Text(
                    "${it.texto}: declarado ${it.declarado}" + (it.requerido?.let { r -> " · requerido $r" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (detalle.referencias.isNotEmpty()) {
            Text("Referencias", style = MaterialTheme.typography.titleMedium)
            detalle.referencias.forEach {
                Text(
                    listOfNotNull(it.lugar, it.nombreJefe, it.telefonoJefe).joinToString(" · ") +
                        when (it.autoriza) {
                            true -> " · Autoriza consultarla"
                            false -> " · No autoriza consultarla"
                            null -> " · Sin respuesta"
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
