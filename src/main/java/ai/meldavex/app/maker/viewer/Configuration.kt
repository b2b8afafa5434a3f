/*
 * Holds a parsed viewer configuration and derives a hash over only the fields that change what is
 * displayed. Two configurations that differ only in version, file URL or icons to download get the
 * same hash. Sections are folded in list order, then the optional loading, tab bar and
 * external-link settings.
 */
package ai.meldavex.app.maker.viewer

data class Configuration(
    val configVersion: Int,
    val confFileUrl: String,
    val autoConfPolling: Boolean,
    val sections: List<SectionConfig>,
    val sectionsLoading: SectionsLoading?,
    val tabBarStyle: TabBarStyle?,
    val externalLinks: ExternalLinksConfig?,
    val iconsToDownload: List<IconToDownload>?,
    val displaySettingsTab: Boolean?
) {
    /**
     * Hash of the displayed content only; version, URL and icon downloads are ignored.
     */
    fun contentHash(): Int {
        // Each later field is mixed in as 31 * result + hash with silent Int overflow, so field
        // and section order matter. Swapping two sections normally changes the result.
        var result = autoConfPolling.hashCode()
        result = 31 * result + (displaySettingsTab?.hashCode() ?: 0)
        for (section in sections) {
            result = 31 * result + section.title.hashCode()
            result = 31 * result + section.iconFilename.hashCode()
            result = 31 * result + section.url.hashCode()
            result = 31 * result + section.preventZooming.hashCode()
            result = 31 * result + section.pullToRefresh.hashCode()
            result = 31 * result + section.hasHeader.hashCode()
            result = 31 * result + section.headerHasBackAction.hashCode()
            // A null optional field adds 0, so it hashes the same as a value whose own hash is 0.
            result = 31 * result + (section.headerBackgroundColor?.hashCode() ?: 0)
            result = 31 * result + (section.logoUrl?.hashCode() ?: 0)
        }
        // A null block is skipped entirely rather than adding zeros. defaultSection is added as
        // its own value, not through hashCode.
        sectionsLoading?.let { sl ->
            result = 31 * result + sl.defaultSection
        }
        tabBarStyle?.let { s ->
            result = 31 * result + (s.backgroundColor?.hashCode() ?: 0)
            result = 31 * result + (s.iconDefaultTintColor?.hashCode() ?: 0)
            result = 31 * result + (s.iconSelectedTintColor?.hashCode() ?: 0)
            result = 31 * result + (s.iconSize?.hashCode() ?: 0)
            result = 31 * result + (s.labelDefaultFontColor?.hashCode() ?: 0)
            result = 31 * result + (s.labelDefaultFontName?.hashCode() ?: 0)
            result = 31 * result + (s.labelSelectedFontColor?.hashCode() ?: 0)
            result = 31 * result + (s.labelSelectedFontName?.hashCode() ?: 0)
            result = 31 * result + (s.labelFontSize?.hashCode() ?: 0)
            result = 31 * result + s.showLabelText.hashCode()
            result = 31 * result + (s.translucent?.hashCode() ?: 0)
        }
        externalLinks?.let { el ->
            result = 31 * result + el.sameDomain.hashCode()
            result = 31 * result + el.differentDomain.hashCode()
        }
        return result
    }
}
