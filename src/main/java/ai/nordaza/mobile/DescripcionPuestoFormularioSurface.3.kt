package ai.nordaza.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * The field always shows an empty value and discards every edit, so it never holds input; only its
 * enabled state, test tag and the notice below come from the arguments.
 */
@Composable
fun ControlPendiente(
    rotulo: String,
    control: DescripcionPuestoControlPendiente,
    aviso: String
) = OutlinedTextField(
    value = "",
    onValueChange = {},
    label = { Text("$rotulo · Opcional") },
    enabled = control.habilitado,
    supportingText = { Text(aviso) },
    modifier = Modifier.fillMaxWidth().testTag(control.testTag)
)

/**
 * Selection is found by matching valor, so a null or unknown elegida shows nothing selected.
 * Options list only the number, the chosen one adds its label, and onElegir receives the number.
 */
@Composable
fun ResponsabilidadSelector(
    elegida: Int?,
    abierto: Boolean,
    onAlternar: () -> Unit,
    onElegir: (Int) -> Unit
) = SelectorUnicoLista(
    etiqueta = "Nivel de responsabilidad · Opcional",
    opciones = EscalaResponsabilidad.OPCIONES,
    seleccion = EscalaResponsabilidad.OPCIONES.firstOrNull { it.valor == elegida },
    textoSeleccion = { "${it.valor}. ${it.etiqueta}" },
    textoOpcion = { it.valor.toString() },
    testTag = "descripcion-puesto-responsabilidad",
    abierto = abierto,
    onAlternar = onAlternar,
    onElegir = { onElegir(it.valor) }
)
