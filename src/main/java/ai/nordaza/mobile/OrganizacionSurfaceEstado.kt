/*
 * Private helpers that read and write Compose MutableState holders for two edit flags, a node id,
 * a sharing flag, a node pending deletion and a collaborator pending revocation. Each helper only
 * gets or sets the holder's value, and a write recomposes any composable that read that holder.
 * saveNodeAction reads the node id through the same helpers.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.MutableState

/**
 * Reading value during composition subscribes the caller, so later writes through writeEditContext
 * trigger recomposition.
 */
private fun readEditContext(editContext: MutableState<Boolean>): Boolean {
    return editContext.value
}

private fun writeEditContext(editContext: MutableState<Boolean>, value: Boolean) {
    editContext.value = value
}

private fun readEditNode(editNode: MutableState<Boolean>): Boolean {
    return editNode.value
}

private fun writeEditNode(editNode: MutableState<Boolean>, value: Boolean) {
    editNode.value = value
}

private fun readNodeId(nodeId: MutableState<String?>): String? {
    return nodeId.value
}

private fun writeNodeId(nodeId: MutableState<String?>, value: String?) {
    nodeId.value = value
}

private fun readSharing(sharing: MutableState<Boolean>): Boolean {
    return sharing.value
}

private fun writeSharing(sharing: MutableState<Boolean>, value: Boolean) {
    sharing.value = value
}

private fun readDeleting(deleting: MutableState<NodoOrganizacion?>): NodoOrganizacion? {
    return deleting.value
}

private fun writeDeleting(deleting: MutableState<NodoOrganizacion?>, organizacion: NodoOrganizacion?) {
    deleting.value = organizacion
}

private fun readRevoking(revoking: MutableState<ColaboradorOrganizacion?>): ColaboradorOrganizacion? {
    return revoking.value
}

private fun writeRevoking(revoking: MutableState<ColaboradorOrganizacion?>, organizacion: ColaboradorOrganizacion?) {
    revoking.value = organizacion
}

// Forwards a saved node to the callback, together with the id of the node being edited.
private fun saveNodeAction(
    onSaveNode: (String?, String, String, String?, Int, UbicacionVacante?) -> Unit,
    nodeId: MutableState<String?>,
    type: String,
    name: String,
    parent: String?,
    action: Int,
    geo: UbicacionVacante?
) {
    // The id is read when the callback fires, so it reflects the latest writeNodeId, possibly
    // null, not a value captured earlier.
    onSaveNode.invoke(readNodeId(nodeId), type, name, parent, action, geo)
}
