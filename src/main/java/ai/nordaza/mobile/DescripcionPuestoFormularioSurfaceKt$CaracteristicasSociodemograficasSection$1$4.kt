package ai.nordaza.mobile

/**
 * Lets the sex options be passed as a value that turns each one into its etiqueta.
 */
internal val EtiquetaSexoSociodemografico: (SexoSociodemografico) -> String = SexoSociodemografico::etiqueta
