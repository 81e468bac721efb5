package ai.nordaza.mobile

data class VideoBinding(
    val subject: String,
    val organizacionId: String,
    val procesoId: String,
    val aplicacionId: String,
    val invitacionUrl: String,
    val videoId: String,
    val reservaId: String,
    val slotId: String,
    val telefonoWhatsApp: String? = null,
    val nombreCandidato: String = ""
) {
    /**
     * Construction throws IllegalArgumentException if invitacionVideo1042 returns null. copy()
     * reruns every check.
     */
    val invitacion: String = requireNotNull(invitacionVideo1042(invitacionUrl)).also {
        // Each identifier is checked as a UUID when the binding is built
        videoUuid1042(organizacionId)
        videoUuid1042(procesoId)
        videoUuid1042(aplicacionId)
        videoUuid1042(videoId)
        videoUuid1042(reservaId)
        videoUuid1042(slotId)
        // A blank subject also fails, but only after the identifier checks pass.
        require(subject.isNotBlank())
    }
    /**
     * Rebuilt from the stored identifiers on every read.
     */
    val hostPath: String get() = "/api/h06/organizaciones/$organizacionId/procesos/$procesoId/candidatos/$aplicacionId/video"
}
