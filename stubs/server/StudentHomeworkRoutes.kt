// Stand-in server routes of the student homework jobs S1-S4 (see StandInServer.JobRoutes).
package standin.server

object StudentHomeworkRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
