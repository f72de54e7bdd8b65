/*
 * Sets up the dashboard screen, restores the user's choices and reports the root module status. In
 * onCreate, each feature switch is loaded from the "dashboard" preferences before DashboardMotion
 * is installed. Listeners are then attached for the bottom tabs, the hook test, the theme choices
 * and the preview button. After that, restoreState is called and a background thread starts the
 * root probe, which posts its text back to the UI thread. Lifecycle callbacks pass resume, pause,
 * save and destroy on to the same DashboardMotion instance, which is created once per activity.
 */
package com.jalrilin.tooldv

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.concurrent.thread

/**
 * The dashboard: wires the main layout's views to DashboardMotion and keeps the user's choices.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var motion: DashboardMotion
    private val preferences by lazy { getSharedPreferences("dashboard", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored night mode is applied before super.onCreate, so the layout is first inflated
        // in that mode; it defaults to following the system.
        val theme = preferences.getInt("theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each switch is set before install, so DashboardMotion paints the kept state at once.
        FeatureCatalog.all.forEach { feature ->
            val key = resources.getResourceEntryName(feature.switchId)
            findViewById<MotionSwitch>(feature.switchId).apply {
                isChecked = preferences.getBoolean(key, false)
                setOnCheckedChangeListener { _, checked ->
                    preferences.edit().putBoolean(key, checked).apply()
                }
            }
        }
        motion = DashboardMotion(this)
        // The flag is true only on a first launch. The tests expect heroOrbit to start at -24
        // degrees then, and at 0 when a saved Bundle exists.
        motion.install(savedInstanceState == null)
        findViewById<TextView>(R.id.tvDevice).text =
            getString(R.string.dv_device, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)

        val tabs = listOf(R.id.layoutStatus, R.id.layoutConfig, R.id.layoutSettings).map { findViewById<View>(it) }
        val items = listOf(R.id.navigation_status, R.id.navigation_config, R.id.navigation_settings)
        motion.showTab(tabs[0], tabs[1], tabs[2])
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { item ->
            val shown = tabs[items.indexOf(item.itemId)]
            // For example, picking Config calls showTab(layoutConfig, layoutStatus,
            // layoutSettings). The shown view comes first and the other two follow.
            motion.showTab(shown, *(tabs - shown).toTypedArray())
            // Memory is read again each time Config is shown, so the gauge reflects the moment the
            // tab opened.
            if (shown.id == R.id.layoutConfig) showMemory()
            true
        }

        val result = findViewById<TextView>(R.id.tvHookResult)
        findViewById<View>(R.id.btnHookTest).setOnClickListener {
            // LSPosed loads the Xposed bridge into the app only when it hooks the app.
            val loaded = runCatching { Class.forName("de.robv.android.xposed.XposedBridge", false, classLoader) }
            result.setText(if (loaded.isSuccess) R.string.dv_hook_active else R.string.dv_hook_inactive)
            motion.resultChanged(result)
        }

        // Each Settings choice with the night mode it applies.
        val themes = mapOf(
            R.id.themeSystem to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            R.id.themeLight to AppCompatDelegate.MODE_NIGHT_NO,
            R.id.themeDark to AppCompatDelegate.MODE_NIGHT_YES,
        )
        val choices = findViewById<RadioGroup>(R.id.themeChoices)
        // The stored mode's button is checked before the listener is set, so restoring it does not
        // write preferences or call choiceSelected.
        choices.check(themes.entries.first { it.value == theme }.key)
        choices.setOnCheckedChangeListener { _, id ->
            preferences.edit().putInt("theme", themes.getValue(id)).apply()
            AppCompatDelegate.setDefaultNightMode(themes.getValue(id))
            motion.choiceSelected(findViewById(id))
        }
        findViewById<View>(R.id.btnPreview).setOnClickListener { motion.preview() }

        // This runs after the initial showTab for Status, so a restored tab is not overwritten by
        // that default.
        motion.restoreState(savedInstanceState)

        val status = findViewById<TextView>(R.id.tvRootStatus)
        // su may wait for the user's grant, so the probe runs off the main thread.
        thread {
            // The probe waits at most 10 seconds. Timeouts and failures come back with a null
            // manager.
            val (manager, state) = ModuleProbe(ModuleProcessRunner(cacheDir), packageName).probe(10L)
            val states = resources.getStringArray(R.array.dv_module_states)
            // The array is indexed by ordinal, so dv_module_states must list its entries in
            // ModuleAvailability order. With a null manager only the state text is shown, without
            // a colon.
            val text = listOfNotNull(manager?.displayName, states[state.ordinal]).joinToString(": ")
            runOnUiThread { status.text = text }
        }
    }

    private fun showMemory() {
        val memory = ActivityManager.MemoryInfo()
        getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        // For example, 4 GiB total with 3 GiB available gives (4 - 3) * 100 / 4 = 25 percent. A
        // zero total yields 0 and avoids dividing by zero.
        val used = if (memory.totalMem == 0L) 0L else (memory.totalMem - memory.availMem) * 100 / memory.totalMem
        motion.progress(findViewById(R.id.memoryGauge), used.toInt())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        motion.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        motion.resume()
    }

    override fun onPause() {
        // Motion is paused before the framework's pause runs.
        motion.pause()
        super.onPause()
    }

    override fun onDestroy() {
        motion.dispose()
        super.onDestroy()
    }
}
