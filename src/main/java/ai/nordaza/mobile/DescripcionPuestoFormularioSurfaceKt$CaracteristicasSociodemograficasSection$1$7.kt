package ai.nordaza.mobile

/**
 * Lets the periodicity options be passed as a value that turns each one into its etiqueta.
 */
internal val EtiquetaPeriodicidadSociodemografica: (PeriodicidadSociodemografica) -> String = PeriodicidadSociodemografica::etiqueta
