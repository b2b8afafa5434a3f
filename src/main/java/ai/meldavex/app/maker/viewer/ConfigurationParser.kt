/*
 * Turns a JSON configuration document into a ParsedConfiguration. parse reads the top-level
 * settings, the icon list, the sections, and the loading, tab bar and external-link blocks with
 * opt getters, so a missing or wrongly typed key falls back to a default instead of throwing. For
 * each section, three private helpers look inside the optional header object for a back action, a
 * background colour and a logo filename. A JSONException comes from the JSONObject constructor
 * when the text is not a valid JSON object. The original text is kept as rawJson so it can be
 * stored and parsed again later.
 */
package ai.meldavex.app.maker.viewer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConfigurationParser {
    /**
     * Scans left_buttons[*].states[*].action.type and returns true on the first "back". Entries
     * that are not objects and missing arrays are skipped, so a null header or a header without
     * left_buttons gives false.
     */
    private fun headerHasBackAction(header: JSONObject?): Boolean {
        if (header == null) return false
        val leftButtons = header.optJSONArray("left_buttons") ?: return false
        for (i in 0 until leftButtons.length()) {
            val button = leftButtons.optJSONObject(i) ?: continue
            val states = button.optJSONArray("states") ?: continue
            for (j in 0 until states.length()) {
                val stateObj = states.optJSONObject(j) ?: continue
                val action = stateObj.optJSONObject("action") ?: continue
                val type = action.optString("type", "")
                if (type == "back") return true
            }
        }
        return false
    }

    /**
     * Returns header_style.background_color, or null when the header, the style object or the
     * colour is missing or blank; for example "  " gives null.
     */
    private fun headerBackgroundColor(header: JSONObject?): String? {
        if (header == null) return null
        val headerStyle = header.optJSONObject("header_style") ?: return null
        val color = headerStyle.optString("background_color", "")
        return color.takeIf { it.isNotBlank() }
    }

    @Throws(JSONException::class)
    fun parse(json: String, sourceUrl: String): ParsedConfiguration {
        val root = JSONObject(json)
        
        // A missing or non-numeric config_version becomes 0, which later shows up in the store's
        // default name "Config 0".
        val configVersion = root.optInt("config_version", 0)
        
        // Use conf_file_url from server response if available, otherwise use sourceUrl (the URL that was fetched)
        val confFileUrl = root.optString("conf_file_url", "")
        // A blank or missing conf_file_url falls back to the URL that was fetched, so configUrl is
        // empty only if sourceUrl is.
        val configUrl = if (confFileUrl.isNotBlank()) {
            confFileUrl
        } else {
            sourceUrl
        }
        
        val autoConfPolling = root.optBoolean("auto_conf_polling", false)
        
        // Parse icons_to_download
        val iconsToDownload = mutableListOf<IconToDownload>()
        val iconsArray = root.optJSONArray("icons_to_download")
        if (iconsArray != null) {
            for (i in 0 until iconsArray.length()) {
                val iconObj = iconsArray.optJSONObject(i) ?: continue
                val name = iconObj.optString("name", "")
                val url = iconObj.optString("url", "")
                // Entries without both a non-blank name and a non-blank url are dropped without
                // any error.
                if (name.isNotBlank() && url.isNotBlank()) {
                    iconsToDownload.add(IconToDownload(name = name, url = url))
                }
            }
        }
        
        // A missing sections array gives an empty list, not null.
        val sectionsArray = root.optJSONArray("sections") ?: JSONArray()
        val sections = mutableListOf<SectionConfig>()
        for (i in 0 until sectionsArray.length()) {
            val sectionObj = sectionsArray.optJSONObject(i) ?: continue
            // The default title uses the 1-based position in the raw array, so the third entry
            // becomes "Tab 3" even when an earlier entry was skipped for not being an object.
            val title = sectionObj.optString("title", "Tab ${i + 1}")
            val iconFilename = sectionObj.optString("icon_filename", "")
            val sectionUrl = sectionObj.optString("url", "")
            val preventZooming = sectionObj.optBoolean("prevent_zooming", false)
            val pullToRefresh = sectionObj.optBoolean("pull_to_refresh", false)
            val headerObj = sectionObj.optJSONObject("header")
            // hasHeader is true for any header object, even {}, while the three helpers then
            // return false or null for it.
            val hasHeader = headerObj != null
            val headerHasBack = headerHasBackAction(headerObj)
            val headerBgColor = headerBackgroundColor(headerObj)
            val logoUrl = headerLogoUrl(headerObj)
            sections.add(
                SectionConfig(
                    title = title,
                    iconFilename = iconFilename,
                    url = sectionUrl,
                    preventZooming = preventZooming,
                    pullToRefresh = pullToRefresh,
                    hasHeader = hasHeader,
                    headerHasBackAction = headerHasBack,
                    headerBackgroundColor = headerBgColor,
                    logoUrl = logoUrl
                )
            )
        }

        val loadingsObj = root.optJSONObject("sections_loading")
        // SectionsLoading exists only when a sections_loading object is present; inside it,
        // default_section defaults to 0.
        val loadings = loadingsObj?.let {
            val defaultSection = it.optInt("default_section", 0)
            SectionsLoading(defaultSection = defaultSection)
        }

        val tabBarObj = root.optJSONObject("tab_bar_style")
        val tabBarStyle = tabBarObj?.let {
            // Blank strings become null. The numeric and translucent fields check has() first, so
            // an absent key gives null rather than 0 or false; a present non-numeric size still
            // gives 0 through optInt. show_label_text alone defaults to true.
            TabBarStyle(
                backgroundColor = it.optString("background_color", "").takeIf { str -> str.isNotBlank() },
                iconDefaultTintColor = it.optString("icon_default_tint_color", "").takeIf { str -> str.isNotBlank() },
                iconSelectedTintColor = it.optString("icon_selected_tint_color", "").takeIf { str -> str.isNotBlank() },
                iconSize = if (it.has("icon_size")) it.optInt("icon_size") else null,
                labelDefaultFontColor = it.optString("label_default_font_color", "").takeIf { str -> str.isNotBlank() },
                labelDefaultFontName = it.optString("label_default_font_name", "").takeIf { str -> str.isNotBlank() },
                labelSelectedFontColor = it.optString("label_selected_font_color", "").takeIf { str -> str.isNotBlank() },
                labelSelectedFontName = it.optString("label_selected_font_name", "").takeIf { str -> str.isNotBlank() },
                labelFontSize = if (it.has("label_font_size")) it.optInt("label_font_size") else null,
                showLabelText = it.optBoolean("show_label_text", true),
                translucent = if (it.has("translucent")) it.optBoolean("translucent") else null
            )
        }

        val externalLinksObj = root.optJSONObject("external_links")
        val externalLinks = externalLinksObj?.let {
            // Unlike the tab bar fields, these strings default to "" rather than null.
            ExternalLinksConfig(
                sameDomain = it.optString("same_domain", ""),
                differentDomain = it.optString("different_domain", "")
            )
        }

        val displaySettingsTab = root.optBoolean("display_settings_tab", false)

        // An empty icon list is stored as null, so consumers see the same value for a missing
        // array and for one whose entries were all invalid.
        val config = Configuration(
            configVersion = configVersion,
            confFileUrl = configUrl,
            autoConfPolling = autoConfPolling,
            sections = sections,
            sectionsLoading = loadings,
            tabBarStyle = tabBarStyle,
            externalLinks = externalLinks,
            iconsToDownload = iconsToDownload.takeIf { it.isNotEmpty() },
            displaySettingsTab = displaySettingsTab
        )

        // defaultTabIndex copies sectionsLoading.defaultSection, or 0 without it, and is not
        // compared with the section count; for example, 5 with two sections passes through
        // unchanged.
        return ParsedConfiguration(
            configuration = config,
            defaultTabIndex = loadings?.defaultSection ?: 0,
            rawJson = json
        )
    }

    /**
     * Returns title.logo_filename, or null when the header, the title object or the filename is
     * missing or blank.
     */
    private fun headerLogoUrl(header: JSONObject?): String? {
        if (header == null) return null
        val title = header.optJSONObject("title") ?: return null
        val logoFilename = title.optString("logo_filename", "")
        return logoFilename.takeIf { it.isNotBlank() }
    }
}
