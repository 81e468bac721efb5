// Stand-in for the back end of positions, their description capture, hierarchy, work cycle and job descriptions, kept in memory.
package standin

class Puestos(private val server: StandInServer)
