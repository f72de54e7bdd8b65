/*
 * Lists two module managers, each with a display name.
 */
package com.jalrilin.tooldv

internal enum class ModuleManager(val displayName: String) {
    MAGISK("Magisk"),
    KERNEL_SU("KernelSU"),
}
