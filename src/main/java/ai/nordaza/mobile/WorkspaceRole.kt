package ai.nordaza.mobile

/**
 * The user's place in an organization as the picker shows it: the owner or any other member.
 */
enum class WorkspaceRole { Propietario, Miembro }
