package com.jalrilin.tooldv

/**
 * outputGist defaults to empty and timedOut to false when omitted.
 */
data class ModuleCommandResult(
    val exitCode: Int,
    val outputGist: String = "",
    val timedOut: Boolean = false,
)
