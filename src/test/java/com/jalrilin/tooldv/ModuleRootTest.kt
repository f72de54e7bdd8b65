/*
 * Tests the process runner against real shell commands and maps each possible runner result
 * through ModuleProbe. The runner checks cover exit code, merged output, trimming to the last
 * 16,384 characters and the time limit.
 */
package com.jalrilin.tooldv

import com.jalrilin.tooldv.ModuleAvailability.NO_MANAGER
import com.jalrilin.tooldv.ModuleAvailability.NO_ROOT
import com.jalrilin.tooldv.ModuleAvailability.PENDING
import com.jalrilin.tooldv.ModuleAvailability.UNKNOWN
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModuleRootTest {
    /** su is played on this machine by stubs/su. */
    @Test
    fun runnerKeepsExitCodeOutputTailAndTimeLimit() {
        val runner = ModuleProcessRunner(File("target"))
        // Stdout and stderr end up in one output string, in the order they were written.
        assertEquals(ModuleCommandResult(3, "out\nerr\n"), runner.run("echo out; echo err >&2; exit 3", 5L))
        // 20,000 'a' characters plus 'b' exceed the limit, so only the last 16,384 characters are
        // kept, ending in "ab".
        val tail = runner.run("head -c 20000 /dev/zero | tr '\\0' a; printf b", 5L).output
        assertTrue(tail.length == 16_384 && tail.endsWith("ab"))
        assertEquals(ModuleCommandResult(-1, "", timedOut = true), runner.run("sleep 5", 1L))
    }

    @Test
    fun probeMapsEachOutcome() {
        mapOf(
            ModuleCommandResult(-1, timedOut = true) to (null to UNKNOWN),
            ModuleCommandResult(127) to (null to NO_ROOT),
            ModuleCommandResult(0, "ABSENT\n") to (null to NO_MANAGER),
            ModuleCommandResult(0, "MAGISK\nPENDING\n") to (ModuleManager.MAGISK to PENDING),
            ModuleCommandResult(0, "KERNEL_SU\n?\n") to (ModuleManager.KERNEL_SU to UNKNOWN),
        ).forEach { (result, expected) ->
            val probe = ModuleProbe({ script, _ -> result.also { assertTrue("modules/app.id/" in script) } }, "app.id")
            assertEquals(expected, probe.probe(10L))
        }
    }
}
