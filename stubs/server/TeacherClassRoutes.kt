// Stand-in server routes of the teacher class jobs T9-T12 (see StandInServer.JobRoutes).
package standin.server

object TeacherClassRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
