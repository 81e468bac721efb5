package ai.nordaza.mobile

/**
 * Salary range the position asks for; amounts are kept as the text the server sent.
 */
data class SalarioRequeridoCandidato(
    val minimo: String?,
    val maximo: String?,
    val moneda: String?,
    val periodicidad: String?,
)
