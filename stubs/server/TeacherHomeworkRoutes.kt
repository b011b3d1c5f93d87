// Stand-in server routes of the teacher homework jobs T1-T5 (see StandInServer.JobRoutes).
package standin.server

object TeacherHomeworkRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
