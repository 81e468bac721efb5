/*
 * Enumerates eight offer steps, each carrying a Spanish display title; ordinal follows declaration
 * order, from EMPLEADOR to DOCUMENTOS.
 */
package ai.nordaza.mobile

enum class PasoOferta(val titulo: String) {
    EMPLEADOR("Datos de la organización"),
    CANDIDATO("Datos del candidato"),
    PUESTO("Puesto y funciones"),
    ETAPAS("Etapas de incorporación"),
    FECHAS("Fechas de la relación laboral"),
    REMUNERACION("Salario de permanencia"),
    REVISION("Revisar documento"),
    DOCUMENTOS("Documentos"),
}
