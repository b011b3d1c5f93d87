// Stand-in server routes of the teacher publish jobs T6-T8 (see StandInServer.JobRoutes).
package standin.server

object TeacherPublishRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
