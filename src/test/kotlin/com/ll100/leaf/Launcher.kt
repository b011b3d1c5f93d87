package com.ll100.leaf

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): `mvn -B -q test -Dtest=Launcher`. Starts the stand-in server, lets Robolectric create
 * MainApplication from the manifest, launches the launcher activity, then prints the screen it leads to (its view tree
 * with texts) and saves a PNG of it in target/screen.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
  @Test
  fun start() {
    val host = AppHost().launch().settle(3000)
    try {
      println("Screen: " + host.activity.javaClass.name)
      print(host.tree())
      println("Saved " + host.screenshot(File("target/screen.png")).absolutePath)
    } finally {
      host.close()
    }
  }
}
