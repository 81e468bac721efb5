/*
 * Keeps the scroll position if the section is unchanged, and otherwise resets it to zero.
 */
package ai.nordaza.mobile

internal object DescripcionPuestoScroll {
    fun posicionAlCambiar(
        seccionAnterior: DescripcionPuestoSeccion,
        seccionNueva: DescripcionPuestoSeccion,
        posicionActual: Int,
    ): Int = if (seccionAnterior == seccionNueva) posicionActual else 0
}
