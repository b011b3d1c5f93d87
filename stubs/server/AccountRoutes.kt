// Stand-in server routes of the account jobs A3-A8 (see StandInServer.JobRoutes).
package standin.server

object AccountRoutes : StandInServer.JobRoutes {
  override fun route(server: StandInServer, c: StandInServer.Call, user: String?) = null
}
