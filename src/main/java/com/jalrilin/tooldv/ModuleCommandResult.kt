package com.jalrilin.tooldv

/**
 * output defaults to empty and timedOut to false when omitted.
 */
internal data class ModuleCommandResult(
    val code: Int,
    val output: String = "",
    val timedOut: Boolean = false,
)
