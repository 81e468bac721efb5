package ai.nordaza.domain

/** Estado de una invitación a colaborar en una organización. */
enum class OrganizationInvitationStatus { PENDING, EXPIRED }
