package ai.nordaza.mobile

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** Ajusta la posición de desplazamiento al cambiar de sección y recuerda la sección actual. */
internal suspend fun sincronizarScrollSeccion(
    descripcion: DescripcionPuestoFormularioState,
    detalleScroll: ScrollState,
    seccionAnterior: MutableState<DescripcionPuestoSeccion>
) {
    val posicion = DescripcionPuestoScroll.posicionAlCambiar(
        seccionAnterior.value,
        descripcion.seccion,
        detalleScroll.value
    )
    // Skips scrolling when the position is unchanged.
    if (posicion != detalleScroll.value) {
        detalleScroll.scrollTo(posicion)
    }
    // Updated only after scrolling, so the next change is measured from this section.
    seccionAnterior.value = descripcion.seccion
}
