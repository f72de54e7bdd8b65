/*
 * Lists seven availability states a module can report.
 */
package com.jalrilin.tooldv

internal enum class ModuleAvailability {
    NO_ROOT,
    NO_MANAGER,
    ABSENT,
    INSTALLED,
    PENDING,
    REMOVING,
    UNKNOWN,
}
