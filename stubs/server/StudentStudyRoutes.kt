// Stand-in server routes of the student study jobs S5-S9 (see StandInServer.JobRoutes).
package standin.server

object StudentStudyRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
