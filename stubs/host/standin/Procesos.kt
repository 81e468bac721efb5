// Stand-in for the back end of hiring processes, candidates and their applications, interviews, offers and video rooms, kept in memory.
package standin

class Procesos(private val server: StandInServer)
