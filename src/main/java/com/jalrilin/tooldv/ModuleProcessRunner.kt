/*
 * Runs a script as root through su with a time limit and writes its combined stdout and stderr to
 * a temporary log in the cache directory. It then returns the exit code, the last CAPTURE_CAP
 * bytes of that log and whether the limit was hit. The finally block destroys the process and
 * deletes the log on every path.
 */
package com.jalrilin.tooldv

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ModuleProcessRunner(private val cacheDirectory: File) : ModuleRootRunner {

    override fun run(script: String, seconds: Long): ModuleCommandResult {
        cacheDirectory.mkdirs()
        val output = File.createTempFile("module-operation-", ".log", cacheDirectory)
        var process: Process? = null
        return try {
            process = ProcessBuilder("su", "-c", script)
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start()
            // waitFor returns false if the limit passes first. The process is then killed and its
            // exit code is reported as -1.
            val completed = process.waitFor(seconds, TimeUnit.SECONDS)
            if (!completed) process.destroyForcibly()

            // Only the last CAPTURE_CAP bytes of the log are kept.
            val tail = RandomAccessFile(output, "r").use { file ->
                val bytes = min(file.length(), CAPTURE_CAP.toLong()).toInt()
                val buffer = ByteArray(bytes)
                // Example: a 20,000-byte log gives bytes = 16,384 and a seek to 3,616. A 500-byte
                // log is read whole from offset 0.
                file.seek((file.length() - bytes).coerceAtLeast(0L))
                file.readFully(buffer)
                String(buffer, Charsets.UTF_8)
            }
            ModuleCommandResult(
                exitCode = if (completed) process.exitValue() else -1,
                output = tail,
                timedOut = !completed,
            )
        } catch (_: IOException) {
            // An IOException, such as su failing to start, is reported only as exit code 127.
            ModuleCommandResult(exitCode = 127)
        } catch (_: InterruptedException) {
            // Re-sets the interrupt flag so callers still see the interruption, and reports the
            // run as a timeout.
            Thread.currentThread().interrupt()
            ModuleCommandResult(exitCode = -1, timedOut = true)
        } finally {
            process?.destroy()
            output.delete()
        }
    }

    private companion object {
        const val CAPTURE_CAP = 16_384
    }
}
