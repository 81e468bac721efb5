// Stand-in for the back end of vacancies and the city search, kept in memory.
package standin

class Vacantes(private val server: StandInServer)
