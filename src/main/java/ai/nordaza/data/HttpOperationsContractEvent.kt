/*
 * Holds a resource name with the key sets of its request and response.
 */
package ai.nordaza.data

internal data class HttpOperationsContractEvent(
    val resource: String,
    val requestKeys: Set<String>,
    val responseKeys: Set<String>,
)
