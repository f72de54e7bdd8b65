package com.jalrilin.tooldv

/**
 * Finds the root manager and the state of the module whose id is moduleId with one script run
 * through runner.
 */
internal class ModuleProbe(private val runner: ModuleRootRunner, moduleId: String) {
    private val script = """
        if [ -e /data/adb/ksu ]; then echo KERNEL_SU; elif [ -e /data/adb/magisk ]; then echo MAGISK; fi
        if [ -e /data/adb/modules/$moduleId/remove ]; then echo REMOVING
        elif [ -e /data/adb/modules_update/$moduleId ]; then echo PENDING
        elif [ -e /data/adb/modules/$moduleId ]; then echo INSTALLED
        else echo ABSENT; fi
    """.trimIndent()

    fun probe(seconds: Long): Pair<ModuleManager?, ModuleAvailability> {
        val result = runner.run(script, seconds)
        if (result.timedOut) return null to ModuleAvailability.UNKNOWN
        // Any other failure, 127 among them when su is missing, means no root.
        if (result.exitCode != 0) return null to ModuleAvailability.NO_ROOT
        val lines = result.output.lines().map { it.trim() }
        val manager = ModuleManager.entries.firstOrNull { it.name in lines }
            ?: return null to ModuleAvailability.NO_MANAGER
        // The state is the line after the manager's.
        val state = lines.getOrNull(lines.indexOf(manager.name) + 1)
        return manager to
            (ModuleAvailability.entries.firstOrNull { it.name == state } ?: ModuleAvailability.UNKNOWN)
    }
}
