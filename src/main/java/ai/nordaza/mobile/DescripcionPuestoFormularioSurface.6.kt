package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.util.Locale

/**
 * Both boxes share one salary state, currency and set of edit callbacks; the extremo argument
 * alone decides which bound each box shows and edits.
 */
@Composable
private fun CajasDeSalario(
    estado: DescripcionPuestoSociodemografiaState,
    acciones: DescripcionPuestoAcciones,
    locale: Locale
) {
    // SpaceBetween pins the minimum box to the start and the maximum box to the end.
    Row(
        modifier = Modifier.fillMaxWidth().testTag("descripcion-puesto-rango-salario"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        CajaDeRango(
            DescripcionPuestoSalarioFormulario.textoVisible(estado.salario, RangoFormularioExtremo.MINIMO, estado.moneda, locale),
            "Salario mínimo",
            RangoFormularioExtremo.MINIMO,
            estado.edicionSalario,
            "descripcion-puesto-salario-minimo",
            acciones.iniciarEdicionSalario,
            acciones.escribirEdicionSalario,
            acciones.confirmarEdicionSalario,
            editable = true
        )
        // Keep label, extremo and tag paired; extremo is all that separates this box from the
        // minimum one.
        CajaDeRango(
            DescripcionPuestoSalarioFormulario.textoVisible(estado.salario, RangoFormularioExtremo.MAXIMO, estado.moneda, locale),
            "Salario máximo",
            RangoFormularioExtremo.MAXIMO,
            estado.edicionSalario,
            "descripcion-puesto-salario-maximo",
            acciones.iniciarEdicionSalario,
            acciones.escribirEdicionSalario,
            acciones.confirmarEdicionSalario,
            editable = true
        )
    }
}
