package com.example.shop

import org.junit.runner.JUnitCore
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the example: reads the user's actions from the file named on the command line or from
 * standard input (the default script when neither has any), then runs the host under Robolectric.
 */
fun main(args: Array<String>) {
  fun actions(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
  val given = args.firstOrNull()?.let {
    val file = File(it)
    if (!file.isFile) {
      System.err.println("No such file: $it")
      exitProcess(2)
    }
    actions(file.readText())
  } ?: actions(System.`in`.bufferedReader().readText())
  val script = given.ifEmpty { actions(File("example/default-actions.txt").readText()) }
  System.setProperty(ExampleHost.ACTIONS, script.joinToString("\n"))
  val result = JUnitCore().run(ExampleHost::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
