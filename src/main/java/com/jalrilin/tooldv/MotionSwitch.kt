/*
 * Material switch that calls onVisualStateChanged with the new value only when setChecked really
 * changes the checked state. Repeat calls with the same value do not fire it.
 */
package com.jalrilin.tooldv

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.materialswitch.MaterialSwitch

class MotionSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialSwitchStyle,
) : MaterialSwitch(context, attrs, defStyleAttr) {
    var onVisualStateChanged: ((Boolean) -> Unit)? = null

    override fun setChecked(checked: Boolean) {
        val previous = isChecked
        super.setChecked(checked)
        // Compares against isChecked after super, so the callback sees the state that was actually
        // applied.
        if (previous != isChecked) onVisualStateChanged?.invoke(isChecked)
    }
}
