/*
 * Robolectric tests drive MainActivity through an ActivityController and check what the user would
 * see. Each test starts from a fully set-up activity. Helpers look up views, click them and then
 * run the main looper for two simulated seconds so posted work and animations finish. Several
 * tests end and restart the activity to confirm that switches, theme, tab and filter survive
 * through preferences or saved state. end is safe to call more than once because it skips an
 * already destroyed activity.
 */
package com.jalrilin.tooldv

import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Ends the activity, so that no later test's night mode change recreates it. */
    @After
    fun end() {
        // Tests that already called end() leave a destroyed activity, and destroying it again is
        // skipped.
        if (!controller.get().isDestroyed) controller.destroy()
    }

    private fun <T : View> view(id: Int): T = controller.get().findViewById(id)

    private fun shown(id: Int) = view<View>(id).isShown

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Advances the main looper by two seconds of simulated time, so delayed callbacks such as
     * animations run to the end.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2L))

    private fun click(id: Int) = view<View>(id).performClick().also { idle() }

    private fun tab(item: Int) {
        view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = item
        idle()
    }

    @Test
    fun opensOnStatusWithDeviceAndFirstLaunchEntrance() {
        assertTrue(shown(R.id.layoutStatus) && !shown(R.id.layoutConfig))
        assertTrue(text(R.id.tvDevice).endsWith("${Build.MODEL}, Android ${Build.VERSION.RELEASE}"))
        // A null state acts as a first launch and a Bundle as a recreation. The orbit's start
        // rotation tells the two apart.
        listOf(null to -24f, Bundle() to 0f).forEach { (state, rotation) ->
            end()
            controller = Robolectric.buildActivity(MainActivity::class.java).create(state)
            assertEquals(rotation, view<View>(R.id.heroOrbit).rotation)
        }
    }

    @Test
    fun navigationShowsOneTab() {
        tab(R.id.navigation_config)
        assertTrue(shown(R.id.layoutConfig) && !shown(R.id.layoutStatus) && !shown(R.id.deviceOverviewCard))
    }

    @Test
    fun cardTapTogglesFeatureAndRestartKeepsIt() {
        // Tapping the card flips the Governor switch. Its listener stores the value, so the
        // restarted activity reads it back checked.
        click(R.id.cardGovernor)
        end()
        start()
        assertTrue(view<CompoundButton>(R.id.switchGovernor).isChecked)
        assertEquals("1 active", text(R.id.tvFeatureSummary))
    }

    @Test
    fun filtersShowMatchingCardsSectionsAndTests() {
        tab(R.id.navigation_config)
        // Only Freezer's needs string contains S, so Shizuku leaves one of the three cards. The
        // memory card stays visible, while the system section and the hook test are hidden.
        click(R.id.filterShizuku)
        assertTrue(shown(R.id.cardFreezer) && shown(R.id.memoryCard))
        assertFalse(shown(R.id.featureSection_system) || shown(R.id.hookTestCard))
        assertEquals("1 of 3", text(R.id.tvFeatureCount))
        click(R.id.filterLsposed)
        assertTrue(shown(R.id.hookTestCard) && !shown(R.id.memoryCard))
    }

    @Test
    fun guideDialogOpensAndCloses() {
        click(R.id.btnCapabilityGuide)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cardsRevealOnceAsTheyScrollIntoView() {
        tab(R.id.navigation_config)
        val scroll = view<View>(R.id.mainScroll)
        // The first scroll shows the card at alpha 0 before the looper runs. After idling it ends
        // at 1 and stays there when scrolled away and back.
        scroll.scrollTo(0, 2000)
        assertEquals(0f, view<View>(R.id.cardGovernor).alpha)
        idle()
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, 2000)
        assertEquals(1f, view<View>(R.id.cardGovernor).alpha)
    }

    @Test
    fun memoryGaugeShowsShareInUse() {
        val memory = ActivityManager.MemoryInfo().apply {
            totalMem = 4L shl 30
            availMem = 3L shl 30
        }
        // 4 GiB total with 3 GiB free leaves 1 GiB in use, which is 25 percent.
        shadowOf(controller.get().getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        tab(R.id.navigation_config)
        assertEquals(25, view<ProgressBar>(R.id.memoryGauge).progress)
    }

    @Test
    fun hookTestFindsNoBridge() {
        click(R.id.btnHookTest)
        // The Xposed bridge class is not on the test classpath, so Class.forName fails and the
        // inactive text is shown.
        assertEquals("not active", text(R.id.tvHookResult))
    }

    @Test
    fun themeChoiceIsAppliedAndKept() {
        click(R.id.themeDark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        end()
        start()
        assertTrue(view<CompoundButton>(R.id.themeDark).isChecked)
    }

    @Test
    fun previewReplaysEntranceAndEndsAtRest() {
        tab(R.id.navigation_settings)
        // Here the click is not followed by idle(), so the replay's starting alpha of 0 can be
        // seen before it settles at 1.
        view<View>(R.id.btnPreview).performClick()
        assertEquals(0f, view<View>(R.id.layoutSettings).alpha)
        idle()
        assertTrue(shown(R.id.layoutSettings) && view<View>(R.id.layoutSettings).alpha == 1f)
    }

    @Test
    fun tabAndFilterSurviveRecreation() {
        tab(R.id.navigation_config)
        // Root matches Freezer ("RS") and Governor ("R"), which gives 2 of 3.
        click(R.id.filterRoot)
        controller.recreate()
        assertTrue(shown(R.id.layoutConfig))
        assertEquals("2 of 3", text(R.id.tvFeatureCount))
    }

    @Test
    fun pauseResumeAndDestroyReachMotion() {
        // After pause and resume, a card tap tilts the icon to -9 degrees, and a later pause puts
        // it back to 0.
        controller.pause().resume()
        view<View>(R.id.cardFreezer).performClick()
        assertEquals(-9f, view<View>(R.id.iconFreezer).rotation)
        controller.pause()
        assertEquals(0f, view<View>(R.id.iconFreezer).rotation)
        val toggle = view<CompoundButton>(R.id.switchFreezer)
        end()
        // The switch is clicked after the activity has been destroyed, and the summary is still
        // expected to read 1 active.
        toggle.performClick()
        assertEquals("1 active", text(R.id.tvFeatureSummary))
    }

    @Test
    fun rootCardShowsProbedModuleState() {
        // The probe runs on its own thread, so the main looper is run until the status text
        // appears.
        idleUntil { text(R.id.tvRootStatus).isNotEmpty() }
        assertEquals("No root manager", text(R.id.tvRootStatus))
    }
}
