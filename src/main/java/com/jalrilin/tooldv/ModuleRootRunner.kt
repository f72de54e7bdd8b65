/*
 * Runs a script within a limit in seconds. A lambda can implement it.
 */
package com.jalrilin.tooldv

fun interface ModuleRootRunner {
    fun run(script: String, seconds: Long): ModuleCommandResult
}
