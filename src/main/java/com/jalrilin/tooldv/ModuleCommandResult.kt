/*
 * Carries a command's exit code, output and whether it timed out.
 */
package com.jalrilin.tooldv

data class ModuleCommandResult(
    val exitCode: Int,
    val output: String = "",
    val timedOut: Boolean = false,
)
