package com.jalrilin.tooldv

/**
 * The dashboard's features, one card each in the main layout.
 */
internal object FeatureCatalog {
    /**
     * needs has a letter per access that can run the feature: R root, S Shizuku, L LSPosed.
     */
    internal class Feature(
        val cardId: Int,
        val switchId: Int,
        val iconId: Int,
        val badgesId: Int,
        val titleId: Int,
        val detailId: Int,
        private val needs: String,
    ) {
        // The filter "A" matches every feature.
        fun matches(filter: String) = filter == "A" || filter in needs
    }

    val all = listOf(
        Feature(
            R.id.cardFreezer, R.id.switchFreezer, R.id.iconFreezer, R.id.badgesFreezer,
            R.string.dv_freezer, R.string.dv_freezer_detail, "RS",
        ),
        Feature(
            R.id.cardHooks, R.id.switchHooks, R.id.iconHooks, R.id.badgesHooks,
            R.string.dv_hooks, R.string.dv_hooks_detail, "L",
        ),
        Feature(
            R.id.cardGovernor, R.id.switchGovernor, R.id.iconGovernor, R.id.badgesGovernor,
            R.string.dv_governor, R.string.dv_governor_detail, "R",
        ),
    )
}
