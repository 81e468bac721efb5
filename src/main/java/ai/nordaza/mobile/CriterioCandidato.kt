/*
 * Lists six criteria, each pairing a lowercase key, in snake_case where it has two words, with a
 * Spanish display label.
 */
package ai.nordaza.mobile

enum class CriterioCandidato(val clave: String, val etiqueta: String) {
    VIAJE("viaje", "Disponibilidad para viajar"),
    LICENCIA("licencia", "Licencia de conducir"),
    VISA("visa", "Visa"),
    VEHICULO("vehiculo", "Vehículo propio"),
    JORNADA("jornada", "Jornada laboral"),
    HORAS_EXTRA("horas_extra", "Horas extra")
}
