/*
 * Animates the dashboard's tabs, feature cards, filter chips, switches and progress gauges,
 * snapping every change straight to its final state when motion is off. Each effect first resets
 * its view and then runs only while `enabled` holds, so no view is left half faded or offset.
 * Views moved by `enter`, `pop` or rotation go into `moving`, and colour or progress animators go
 * into `animators`. This lets `pause` end and reset all of them at once. `install` must run first
 * to wire the listeners; `pause` and `resume` follow the foreground, and `dispose` comes last and
 * unhooks callbacks.
 */
package com.jalrilin.tooldv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup

internal class DashboardMotion(private val activity: MainActivity) {
    private val root: ViewGroup = activity.findViewById(R.id.dashboardRoot)
    private val density = activity.resources.displayMetrics.density
    /**
     * Views are added here but removed only in `pause`, which resets each one to its resting state
     * before clearing the set.
     */
    private val moving = mutableSetOf<View>()
    /**
     * Holds at most one value animator per view; starting a new one first cancels the one already
     * mapped.
     */
    private val animators = mutableMapOf<View, ValueAnimator>()
    /**
     * `revealed` is never cleared, so each card gets its scroll reveal at most once in this
     * object's lifetime.
     */
    private val revealed = mutableSetOf<View>()
    private var foreground = true
    private var disposed = false
    private val ease = DecelerateInterpolator(1.4f)
    internal var reduceMotionForTest = false

    private fun <T : View> view(id: Int): T {
        return activity.findViewById(id)
    }

    /**
     * Motion is off after `dispose`, while paused, under the test flag, or when the system
     * animator scale disables animators.
     */
    private val enabled get() = !disposed && foreground && !reduceMotionForTest &&
        ValueAnimator.areAnimatorsEnabled()

    fun install(firstLaunch: Boolean) {
        FeatureCatalog.all.forEach { feature ->
            val toggle = view<MotionSwitch>(feature.switchId)
            view<MaterialCardView>(feature.cardId).setOnClickListener {
                // A tap on the card is forwarded only while the switch is enabled, so a disabled
                // switch cannot be toggled through its card.
                if (toggle.isEnabled) toggle.performClick()
            }
            // Paints the current checked state without animation so cards match their switches
            // before any user input.
            paintFeature(feature, toggle.isChecked, animate = false)
            toggle.onVisualStateChanged = { checked ->
                paintFeature(feature, checked, animate = true)
                updateSummary()
            }
            toggle.contentDescription = activity.getString(feature.titleId) + ". " +
                activity.getString(feature.detailId)
        }

        view<ChipGroup>(R.id.featureFilters).setOnCheckedStateChangeListener { _, ids ->
            val selected = ids.firstOrNull() ?: R.id.filterAll
            pop(view(selected), 0.96f, 180L)
            filter(selected)
        }
        view<View>(R.id.btnCapabilityGuide).setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.dv_guide)
                .setMessage(R.string.dv_guide_body)
                .setPositiveButton(R.string.dv_close, null)
                .show()
        }
        view<NestedScrollView>(R.id.mainScroll).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> revealVisibleFeatures() })

        updateSummary()
        // Runs without animation so sections do not play an entrance during setup.
        filter(R.id.filterAll, animate = false)
        if (firstLaunch) entrance()
    }

    fun entrance() {
        enter(view(R.id.dashboardHeader), 10f, 260L)
        pop(view(R.id.appIdentity), 0.88f, 360L)
        val orbit = view<View>(R.id.heroOrbit)
        // The orbit starts at -24 degrees and eases back to 0 over one second, but only when
        // motion is enabled.
        if (enabled) {
            moving += orbit
            orbit.rotation = -24f
            orbit.animate().rotation(0f).setDuration(1000L).setStartDelay(0L)
                .setInterpolator(ease).start()
        }
        listOf(R.id.rootAccessCard, R.id.shizukuAccessCard, R.id.lsposedAccessCard)
            .forEachIndexed { index, id -> enter(view(id), 12f, 260L, index * 55L) }
        enter(view(R.id.bottomNavContainer), 16f, 300L)
    }

    fun showTab(target: View, vararg otherTabs: View) {
        otherTabs.forEach {
            // Resets the whole subtree of each hidden tab so interrupted animations cannot leave
            // views transparent or offset when that tab returns.
            resetBranch(it)
            it.isVisible = false
        }
        target.isVisible = true
        view<View>(R.id.deviceOverviewCard).isVisible = target.id == R.id.layoutStatus
        view<View>(R.id.dashboardHeader).isVisible = target.id == R.id.layoutStatus
        view<View>(R.id.dashboardEyebrow).isVisible = target.id == R.id.layoutStatus
        view<NestedScrollView>(R.id.mainScroll).scrollTo(0, 0)
        enter(target, 8f, 220L)
        // Any target other than config or settings selects the status item.
        val navigationId = when (target.id) {
            R.id.layoutConfig -> R.id.navigation_config
            R.id.layoutSettings -> R.id.navigation_settings
            else -> R.id.navigation_status
        }
        view<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(navigationId)
            ?.let { pop(it, 0.92f, 240L) }
        // Posting defers the reveal until after layout, so visible rects reflect the new tab; the
        // `disposed` check covers a `dispose` that runs before the posted block.
        target.post {
            if (!disposed) revealVisibleFeatures()
        }
    }

    private fun revealVisibleFeatures() {
        if (!view<View>(R.id.layoutConfig).isShown) return
        val rect = Rect()
        FeatureCatalog.all.forEach { feature ->
            val card = view<View>(feature.cardId)
            // `revealed.add` is checked last, so a card that fails an earlier check is not marked
            // and can still be revealed later; with density 2.0, more than 48 px of the card must
            // be visible.
            if (
                card.isShown &&
                card.getGlobalVisibleRect(rect) &&
                rect.height() > 24f * density &&
                revealed.add(card)
            ) {
                enter(card, 10f, 240L)
            }
        }
    }

    fun filter(selected: Int, animate: Boolean = true) {
        // Any unrecognised chip id maps to "A".
        val filter = when (selected) {
            R.id.filterRoot -> "R"
            R.id.filterShizuku -> "S"
            R.id.filterLsposed -> "L"
            else -> "A"
        }
        var visibleCount = 0
        FeatureCatalog.all.forEach { feature ->
            val card = view<View>(feature.cardId)
            // Each card is reset before its visibility changes so a running entrance cannot leave
            // it faded.
            reset(card)
            val visible = feature.matches(filter)
            card.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) visibleCount++
        }
        listOf(
            R.id.featureSection_apps,
            R.id.featureSection_system,
            R.id.featureSection_performance,
        ).forEachIndexed { index, id ->
            val group = view<ViewGroup>(id)
            // The first child is skipped; only the cards after it decide the section's visibility.
            val hasVisibleCard = (1 until group.childCount)
                .any { group.getChildAt(it).visibility == View.VISIBLE }
            group.visibility = if (hasVisibleCard) View.VISIBLE else View.GONE
            if (hasVisibleCard && animate) enter(group, 6f, 180L, index * 25L)
        }
        view<TextView>(R.id.tvFeatureCount).text =
            activity.getString(R.string.dv_count, visibleCount, FeatureCatalog.all.size)
        // The memory card is hidden only under "L", and the hook test card shows only under "A" or
        // "L".
        view<View>(R.id.memoryCard).visibility = if (filter == "L") View.GONE else View.VISIBLE
        view<View>(R.id.hookTestCard).visibility =
            if (filter == "A" || filter == "L") View.VISIBLE else View.GONE
    }

    private fun updateSummary() {
        // The summary counts checked switches, so it must be refreshed after every visual state
        // change.
        val active = FeatureCatalog.all.count { view<CompoundButton>(it.switchId).isChecked }
        view<TextView>(R.id.tvFeatureSummary).text =
            activity.getString(R.string.dv_active, active)
    }

    private fun paintFeature(feature: FeatureCatalog.Feature, checked: Boolean, animate: Boolean) {
        val card = view<MaterialCardView>(feature.cardId)
        val surface = activity.getColor(
            if (checked) R.color.dv_design_toggle_surface else R.color.dv_design_surface
        )
        val outline = activity.getColor(
            if (checked) R.color.dv_design_selection_outline else R.color.dv_design_outline
        )
        // The outline changes at once, and only the background fades.
        card.strokeColor = outline
        // Any running colour fade is cancelled first so two animators do not fight over the same
        // card.
        animators.remove(card)?.cancel()
        if (!animate || !enabled) {
            card.setCardBackgroundColor(surface)
            return
        }
        // Starting from the current colour lets an interrupted fade continue from wherever it was
        // cancelled.
        val from = card.cardBackgroundColor.defaultColor
        ValueAnimator.ofArgb(from, surface).apply {
            duration = 220L
            addUpdateListener { card.setCardBackgroundColor(it.animatedValue as Int) }
        }.startTracked(card)

        val icon = view<View>(feature.iconId)
        icon.animate().cancel()
        moving += icon
        // The icon tilts against the new state, -9 degrees when checked and 9 when not, then
        // overshoots back to 0.
        icon.rotation = if (checked) -9f else 9f
        icon.animate().rotation(0f).setStartDelay(0L).setDuration(260L)
            .setInterpolator(OvershootInterpolator(1f)).start()
        pop(view(feature.badgesId), 0.97f, 220L)
    }

    fun choiceSelected(choice: View) = pop(choice, 0.985f, 220L)

    fun progress(gauge: ProgressBar, percentage: Int) {
        animators.remove(gauge)?.cancel()
        // The percentage is clamped to the gauge's range; with max 100, an input of 130 becomes
        // 100 and -5 becomes 0.
        val value = percentage.coerceIn(0, gauge.max)
        // A hidden gauge is set directly because animating it would not be seen.
        if (!enabled || !gauge.isShown) {
            gauge.progress = value
            return
        }
        ValueAnimator.ofInt(gauge.progress, value).apply {
            duration = 480L
            interpolator = ease
            addUpdateListener { gauge.progress = it.animatedValue as Int }
        }.startTracked(gauge)
    }

    fun resultChanged(result: View) = enter(result, 4f, 220L)

    private fun ValueAnimator.startTracked(target: View) {
        // The animator is registered before it starts so `pause` can find it.
        animators[target] = this
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The identity check keeps an animator that finishes late from removing a newer
                // one registered for the same view.
                if (animators[target] === animation) animators.remove(target)
            }
        })
        start()
    }

    private fun enter(target: View, distance: Float, duration: Long, delay: Long = 0L) {
        reset(target)
        if (!enabled) return
        moving += target
        target.alpha = 0f
        // The offset is in dp; a distance of 10 at density 3 starts the view 30 px lower.
        target.translationY = distance * density
        target.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(duration)
            .setInterpolator(ease).start()
    }

    /**
     * Scales the view from `start` up to full size, overshooting slightly.
     */
    private fun pop(target: View, start: Float, duration: Long) {
        reset(target)
        if (!enabled) return
        moving += target
        target.scaleX = start
        target.scaleY = start
        target.animate().scaleX(1f).scaleY(1f).setStartDelay(0L).setDuration(duration)
            .setInterpolator(OvershootInterpolator(0.7f)).start()
    }

    private fun reset(target: View) {
        // Cancelling first stops a running property animation from overwriting the values set
        // below.
        target.animate().cancel()
        // The hero orbit rests at 0.22 alpha, and every other view rests fully opaque.
        target.alpha = if (target.id == R.id.heroOrbit) 0.22f else 1f
        target.translationY = 0f
        target.scaleX = 1f
        target.scaleY = 1f
        target.rotation = 0f
    }

    private fun resetBranch(target: View) {
        reset(target)
        if (target is ViewGroup) {
            for (index in 0 until target.childCount) resetBranch(target.getChildAt(index))
        }
    }

    /**
     * Replays the entrance from the top and plays an entrance on whichever tab layout is currently
     * shown.
     */
    fun preview() {
        view<NestedScrollView>(R.id.mainScroll).scrollTo(0, 0)
        entrance()
        listOf(R.id.layoutStatus, R.id.layoutConfig, R.id.layoutSettings)
            .map { view<View>(it) }
            .firstOrNull { it.isShown }
            ?.let { enter(it, 8f, 260L) }
    }

    fun resume() {
        foreground = true
    }

    fun saveState(state: Bundle) {
        state.putInt("dashboard.tab", view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        state.putInt("dashboard.filter", view<ChipGroup>(R.id.featureFilters).checkedChipId)
    }

    /**
     * A null bundle leaves the current tab and filter untouched; missing keys fall back to the
     * status tab and the all filter.
     */
    fun restoreState(state: Bundle?) {
        state ?: return
        view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId =
            state.getInt("dashboard.tab", R.id.navigation_status)
        view<ChipGroup>(R.id.featureFilters).check(
            state.getInt("dashboard.filter", R.id.filterAll)
        )
    }

    fun pause() {
        foreground = false
        // The map is copied before iterating because `end` fires `onAnimationEnd`, which removes
        // entries; `end` leaves each animator at its final value.
        animators.values.toList().forEach { it.end() }
        animators.clear()
        moving.forEach { reset(it) }
        moving.clear()
    }

    fun dispose() {
        pause()
        // It is set after `pause`, so `enabled` stays false even if `resume` is called later.
        disposed = true
        FeatureCatalog.all.forEach { view<MotionSwitch>(it.switchId).onVisualStateChanged = null }
        view<NestedScrollView>(R.id.mainScroll)
            .setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
    }
}
