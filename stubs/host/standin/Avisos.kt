// Stand-in for the back end of notices and devices, linked accounts and profile photos, kept in memory.
package standin

class Avisos(private val server: StandInServer)
