/*
 * Builds the app's main screen: one WebView page per configured section, stacked in a single box,
 * plus an optional settings page, a bottom navigation bar, a floating button and a full-screen
 * overlay. The selected index, favicon URL, page title and overlay flag come from ConfigViewModel
 * flows, so any change to them recomposes the screen. Each section's WebView and navigation state
 * live in a SectionWebViewController; the controller list is remembered outside the pages, so
 * hidden pages keep their browsing state. SectionIcon and loadAndTintBitmap give the navigation
 * items their tinted icons, and parseColorOrNull turns the configuration's colour strings into
 * Compose colours. A separate loader reads an asset script once and keeps it in a file-level
 * variable.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package ai.meldavex.app.maker.viewer

import ai.meldavex.app.maker.viewer.cache.IconCacheManager
import android.graphics.Bitmap
import android.webkit.WebView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Cache for popup removal script to avoid repeated asset reads
 */
private var cachedPopupRemovalScript: String? = null

/**
 * Gets the popup removal JavaScript code from assets.
 */
internal fun loadPopupRemovalScript(context: android.content.Context): String {
    // The cache is a file-level variable, so after one successful read every caller in the process
    // gets the same text without touching the assets again.
    cachedPopupRemovalScript?.let { return it }
    
    // Any exception is logged and an empty string is returned without being cached, so a later
    // call tries the asset again.
    return try {
        // Both use blocks close the stream and the reader even when readText throws; the text is
        // decoded as UTF-8.
        context.assets.open("popup-removal.js").use { inputStream ->
            BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { reader ->
                val text = reader.readText()
                cachedPopupRemovalScript = text
                text
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("MainTabsScreen", "Failed to load popup removal script from assets", e)
        "" // Return empty string instead of crashing
    }
}

/**
 * Lays out three layers in one full-size Box: the Scaffold with the pages and navigation bar, then
 * the floating button, then the overlay screen, each drawn above the one before. Indices 0 to
 * sections.size - 1 select sections, and index sections.size selects the settings page when it is
 * enabled.
 */
@Composable
fun MainTabsScreen(
    viewModel: ConfigViewModel,
    configuration: Configuration
) {
    // Each collected flow is a State, so a new selected index, favicon, title or overlay flag
    // recomposes this function and its children.
    val selectedTab by viewModel.selectedTabIndex.collectAsState()
    val faviconUrl by viewModel.faviconUrl.collectAsState()
    val pageTitle by viewModel.pageTitle.collectAsState()
    val showDefaultApp by viewModel.showDefaultAppScreen.collectAsState()
    
    val context = LocalContext.current
    // remember keeps the getInstance lookup from running again on each recomposition.
    val iconCacheManager = remember { IconCacheManager.getInstance(context) }
    
    // Keyed by the section URLs: a title change keeps the pages, and an update that adds, removes
    // or moves a section gets a new controller list, so the lookup by index below stays in range.
    val sectionControllers = remember(configuration.sections.map { it.url }) { 
        // One controller per section, in the same order as configuration.sections, so
        // sectionControllers[index] belongs to the section at that index.
        configuration.sections.map { section ->
            SectionWebViewController(rootUrl = section.url)
        }
    }
    
    // The flag is nullable, and comparing with true treats null as false.
    val showSettingsTab = configuration.displaySettingsTab == true
    // The same size goes to the navigation items as iconSizeDp and into the log below.
    val iconSize = 24.dp
    
    // These log calls run on every recomposition of this function, not only once.
    android.util.Log.d("MainTabsScreen", "🎨 Navigation Bar Configuration:")
    android.util.Log.d("MainTabsScreen", "   Icon size: ${iconSize.value}dp")
    android.util.Log.d("MainTabsScreen", "   Show labels: ${configuration.tabBarStyle?.showLabelText != false}")
    // For example, 3 sections with the settings tab shown gives 4; the value is only logged.
    val totalTabs = configuration.sections.size + (if (showSettingsTab) 1 else 0)
    android.util.Log.d("MainTabsScreen", "   Number of tabs: $totalTabs")
    android.util.Log.d("MainTabsScreen", "   Config backgroundColor: ${configuration.tabBarStyle?.backgroundColor}")
    android.util.Log.d("MainTabsScreen", "   Config iconSelectedTintColor: ${configuration.tabBarStyle?.iconSelectedTintColor}")
    android.util.Log.d("MainTabsScreen", "   Config iconDefaultTintColor: ${configuration.tabBarStyle?.iconDefaultTintColor}")
    android.util.Log.d("MainTabsScreen", "🔍 Creating Scaffold with bottom navigation bar")
    
    Box(modifier = Modifier
        .fillMaxSize()
    ) {
        Scaffold(
            bottomBar = {
                // Only show the navigation bar if there are 2 or more sections
                if (configuration.sections.size > 1) {
                    android.util.Log.d("MainTabsScreen", "📱 Rendering NavigationBar with ${configuration.sections.size} sections")
                    // The bar is white when there is no tab bar style, no background colour, or a
                    // colour that parseColorOrNull rejects; tonal elevation is set to zero.
                    NavigationBar(
                        containerColor = configuration.tabBarStyle?.backgroundColor?.let { color ->
                            parseColorOrNull(color)
                        } ?: Color.White,
                        tonalElevation = 0.dp
                    ) {
                        // MainTabsNavigationBarContent returns something that is called with this,
                        // the NavigationBar content scope, so its items are emitted inside the
                        // bar. It receives the State object rather than its value, so it reads the
                        // current index itself.
                        MainTabsNavigationBarContent(
                            configuration = configuration,
                            showSettingsTab = showSettingsTab,
                            selectedTab = viewModel.selectedTabIndex.collectAsState(),
                            viewModel = viewModel,
                            sectionControllers = sectionControllers,
                            iconCacheManager = iconCacheManager,
                            iconSizeDp = iconSize
                        )(this)
                    }
                } else {
                    // With zero or one section no bar is drawn, and the floating button below
                    // needs more than one section too.
                    android.util.Log.d("MainTabsScreen", "⚠️ Only one or no sections - hiding NavigationBar")
                }
            }
        ) { paddingValues ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        ) {
            // Every section gets a Box on each recomposition, so a section that has been shown
            // stays in the layout while another one is visible.
            configuration.sections.forEachIndexed { index, section ->
                val controller = sectionControllers[index]
                // When the settings page is selected, selectedTab equals sections.size, so no
                // section counts as selected.
                val isSelected = selectedTab == index
                
                // The selected section lies above the invisible ones, so it gets the taps.
                Box(modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (isSelected) 1f else 0f)
                    .then(
                        if (!isSelected) {
                            // Hidden pages stay composed but are drawn fully transparent and
                            // scaled to 96%, so their WebViews keep their loaded page and history.
                            Modifier.graphicsLayer {
                                alpha = 0f
                                scaleX = 0.96f
                                scaleY = 0.96f
                            }
                        } else Modifier
                    )
                ) {
                    // A section is composed the first time it is selected and stays composed while
                    // its controller still holds a WebView. A section that has never been selected
                    // creates no WebView.
                    if (isSelected || controller.webView != null) {
                        // Every section receives the same faviconUrl and pageTitle from the view
                        // model, so the values are shared rather than kept per section.
                        SectionScreen(
                            section = section,
                            controller = controller,
                            isFirstSection = index == 0,
                            faviconUrl = faviconUrl,
                            pageTitle = pageTitle,
                            onFavicon = { url ->
                                viewModel.updateFaviconIfNeeded(url)
                            },
                            onPageTitle = { title ->
                                viewModel.updatePageTitle(title)
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            
            // No section is selected at this index, so all section boxes sit at zIndex 0 and this
            // page, placed after them, draws on top.
            if (showSettingsTab && selectedTab == configuration.sections.size) {
                SettingsScreen(
                    onReset = { viewModel.resetApp() },
                    onClearCache = { viewModel.clearIconCache() },
                    onRequestNotifications = { callback -> viewModel.requestNotificationPermission(callback) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
    
        // Floating button that opens the default app screen when there are multiple sections
        if (configuration.sections.size > 1) {
            // Position: bottom end with padding above the tab bar (72.dp to clear nav bar)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 72.dp)
            ) {
                // Outer ring
                Box(
                    modifier = Modifier
                        .size(75.dp)
                        .background(
                            color = Color(0xFF1E3A8A).copy(alpha = 0.2f),
                            shape = CircleShape
                        )
                )
                
                // Middle ring
                Box(
                    modifier = Modifier
                        .size(71.dp)
                        .background(
                            color = Color(0xFF1E3A8A).copy(alpha = 0.15f),
                            shape = CircleShape
                        )
                )
                
                // Inner button with white background
                Surface(
                    modifier = Modifier
                        .size(68.dp)
                        .clickable {
                            // The overlay at the end of this Box is drawn while the view model's
                            // showDefaultAppScreen flow is true.
                            viewModel.showDefaultAppScreen()
                        },
                    shape = CircleShape,
                    color = Color.White,
                    tonalElevation = 20.dp,
                ) {
                    // Padding of 18dp on each side of the 68dp circle leaves a 32dp area for the
                    // drawable.
                    Image(
                        painter = painterResource(id = R.drawable.bryjmark),
                        contentDescription = "Default App Screen",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(18.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
        
        // Default App Screen (shown on top when toggled)
        if (showDefaultApp) {
            // It is drawn last in the outer Box, so it covers the Scaffold and the floating
            // button; onClose hands hiding back to the view model.
            DefaultAppScreen(
                onClose = { viewModel.hideDefaultAppScreen() },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Picks a tint from the selection state, then draws the first source that applies: a tinted bitmap
 * from the cached icon file, a remote image when iconFilename starts with "http", or a Material
 * vector chosen from keywords in the section title. If the cached file cannot be decoded, a tinted
 * Dashboard vector is shown instead.
 */
@Composable
internal fun SectionIcon(
    config: SectionConfig,
    manager: IconCacheManager,
    iconSize: Dp,
    isSelected: Boolean,
    configuration: Configuration
) {
    val iconFilename = config.iconFilename
    
    // Each state falls back to a built-in colour when the tab bar style, its tint entry, or the
    // parsed colour is missing.
    val color = if (isSelected) {
        configuration.tabBarStyle?.iconSelectedTintColor?.let { parseColorOrNull(it) } ?: Color(0xFF007AFF)
    } else {
        configuration.tabBarStyle?.iconDefaultTintColor?.let { parseColorOrNull(it) } ?: Color(0xFF8E8E93)
    }
    
    // This is keyed by filename and the icon list, so an icon that an update downloads is picked
    // up.
    val iconFile = remember(iconFilename, configuration.iconsToDownload) {
        // A null result means the icon is not cached, which sends the when below to the remote or
        // keyword branch.
        manager.getCachedIconFile(iconFilename)
    }
    
    val context = LocalContext.current
    // This runs on every recomposition, including each selection change.
    android.util.Log.d("SectionIcon", "🎨 Icon '${config.title}': size=${iconSize.value}dp, selected=$isSelected, file=$iconFile")
    
    // Sources are tried in this order: a cached icon file, then an icon filename starting with
    // "http" loaded remotely, then a vector chosen from keywords in the section title.
    when {
        iconFile != null -> {
            // This is keyed by file, colour and icon list, so toggling selection or an updated icon
            // decodes and tints the file again.
            val bitmap = remember(iconFile, color, configuration.iconsToDownload) {
                // Density converts dp to pixels: for example, 24dp at density 3.0 gives a 72 by 72
                // pixel bitmap.
                loadAndTintBitmap(iconFile, color, context.resources.displayMetrics.density, iconSize)
            }
            
            // loadAndTintBitmap returns null when decoding fails or any step throws.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = config.title,
                    modifier = Modifier.size(iconSize)
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Dashboard,
                    contentDescription = config.title,
                    modifier = Modifier.size(iconSize),
                    tint = color
                )
            }
        }
        // ignoreCase also matches "HTTP" or "Https", and "https" URLs pass because they start with
        // "http".
        iconFilename.startsWith("http", ignoreCase = true) -> {
            AsyncImage(
                model = iconFilename,
                contentDescription = config.title,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(color)
            )
        }
        else -> {
            // Branches are tested from the top and the first match wins, with plain substring
            // checks on the lowercased title. For example, "More news" gives Article because
            // "news" is tested before "more", and "Research" gives Search because it contains
            // "search".
            val imageVector = when {
                config.title.lowercase().let { it.contains("home") || it.contains("explore") } -> Icons.Filled.Home
                config.title.lowercase().contains("news") -> Icons.Filled.Article
                config.title.lowercase().contains("search") -> Icons.Filled.Search
                config.title.lowercase().let { it.contains("account") || it.contains("profile") } -> Icons.Filled.Person
                config.title.lowercase().let { it.contains("ticket") || it.contains("order") } -> Icons.Filled.ConfirmationNumber
                config.title.lowercase().let { it.contains("help") || it.contains("support") } -> Icons.Filled.HelpOutline
                config.title.lowercase().let { it.contains("settings") || it.contains("more") } -> Icons.Filled.MoreHoriz
                else -> Icons.Filled.Dashboard
            }
            
            Icon(
                imageVector = imageVector,
                contentDescription = config.title,
                modifier = Modifier.size(iconSize),
                tint = color
            )
        }
    }
}

/**
 * Returns a square bitmap of sizeDp converted to pixels in which every visible pixel of the icon
 * takes the tint colour and keeps its own alpha. Returns null when the file cannot be decoded or
 * any step throws, for example a density of 0, which gives a 0 pixel size that createScaledBitmap
 * rejects.
 */
private fun loadAndTintBitmap(file: File, color: Color, density: Float, sizeDp: Dp): Bitmap? {
    return try {
        // decodeFile returns null for a missing or undecodable file, which ends the function early
        // with null.
        val originalBitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath) 
            ?: return null
        
        // Resize bitmap to match icon size (convert dp to pixels)
        val targetSizePx = (sizeDp.value * density).toInt()
        // Both sides are set to targetSizePx, so a non-square source is stretched into a square.
        // For example, 24dp at density 2.75 gives 66 pixels.
        val resizedBitmap = Bitmap.createScaledBitmap(
            originalBitmap,
            targetSizePx,
            targetSizePx,
            true
        )
        // Recycle original if it was replaced
        if (resizedBitmap != originalBitmap) {
            // createScaledBitmap can return the source itself when no scaling is needed, and
            // recycling it then would destroy the bitmap that is drawn next.
            originalBitmap.recycle()
        }
        
        // Create a bitmap with the size of the resized bitmap
        val outputBitmap = Bitmap.createBitmap(
            targetSizePx,
            targetSizePx,
            Bitmap.Config.ARGB_8888
        )
        
        // The canvas draws into the new, fully transparent ARGB_8888 bitmap.
        val canvas = android.graphics.Canvas(outputBitmap)
        val paint = android.graphics.Paint().apply {
            // SRC_IN keeps the source pixel's alpha and replaces its colour with the tint, so
            // transparent areas stay transparent.
            colorFilter = android.graphics.PorterDuffColorFilter(
                color.toArgb(),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        // The resized bitmap is the same size as the output, so drawing it at the origin covers
        // the whole output.
        canvas.drawBitmap(resizedBitmap, 0f, 0f, paint)
        // Recycle the intermediate bitmap
        resizedBitmap.recycle()
        android.util.Log.d("SectionIcon", "✅ Successfully loaded and tinted bitmap: ${targetSizePx}x${targetSizePx}px")
        outputBitmap
    } catch (e: Exception) {
        // Only the exception message is logged, and the caller falls back to a vector icon.
        android.util.Log.e("SectionIcon", "❌ Failed to load/tint bitmap: ${e.message}")
        null
    }
}

/**
 * Shows an optional top bar above a WebView hosted through AndroidView, with a loading overlay on
 * top of the page. The controller holds the WebView, its navigation state and the loading flag,
 * while SectionWebViewClient forwards favicon and title updates through onFavicon and onPageTitle.
 */
@Composable
fun SectionScreen(
    section: SectionConfig,
    controller: SectionWebViewController,
    isFirstSection: Boolean,
    faviconUrl: String?,
    pageTitle: String?,
    onFavicon: (String) -> Unit,
    onPageTitle: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // All four conditions must hold: for example, a page with history that has returned to the
        // section's root URL shows no back button.
        val showBackButton = section.hasHeader && 
                           section.headerHasBackAction && 
                           controller.canGoBack && 
                           controller.currentUrl != section.url
        
        // Parsing is done again only when the colour string changes, and a null or unparseable
        // colour falls back to the theme surface below.
        val headerBackgroundColor = remember(section.headerBackgroundColor) {
            section.headerBackgroundColor?.let { parseColorOrNull(it) }
        }
        
        if (section.hasHeader) {
            TopAppBar(
                title = {
                    when {
                        // The title uses the first match: a logo URL starting with "http", then
                        // the page title or section title when a favicon URL is known, then a
                        // non-blank page title, then the section title.
                        !section.logoUrl.isNullOrBlank() && section.logoUrl.startsWith("http", ignoreCase = true) -> {
                            AsyncImage(
                                model = section.logoUrl,
                                contentDescription = section.title
                            )
                        }
                        !faviconUrl.isNullOrBlank() -> {
                            Text(pageTitle ?: section.title)
                        }
                        !pageTitle.isNullOrBlank() -> {
                            Text(pageTitle)
                        }
                        else -> {
                            Text(section.title)
                        }
                    }
                },
                navigationIcon = {
                    if (showBackButton) {
                        // Back navigation is delegated to the controller, which holds the WebView.
                        IconButton(onClick = { controller.goBack() }) {
                            Icon(
                                painter = painterResource(id = R.drawable.arrowleft),
                                contentDescription = "Back"
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = headerBackgroundColor ?: MaterialTheme.colorScheme.surface
                )
            )
        }
        
        Box(modifier = Modifier.fillMaxSize()) {
            // Always keep AndroidView in composition to maintain instance
            // Use AndroidView to embed WebView in Compose
            AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Set in controller immediately
                    controller.webView = this
                    
                    // JavaScript and DOM storage are switched on for every section page.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                    
                    // Configure zoom settings if zooming is prevented
                    if (section.preventZooming) {
                        settings.setSupportZoom(false)
                        settings.builtInZoomControls = false
                        settings.displayZoomControls = false
                    }
                    
                    // The factory runs once, when the AndroidView enters composition, so the
                    // client keeps the context, isFirstSection and callbacks captured at that
                    // time.
                    webViewClient = SectionWebViewClient(context, controller, isFirstSection, onFavicon, onPageTitle)
                    // The controller is reset for the root URL before loadUrl, so it is already
                    // set up when the first load starts.
                    controller.resetForNewUrl(section.url)
                    loadUrl(section.url)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = {
                // Clear the reference when the view is released
                controller.cleanup()
            },
            update = { webView ->
                // Keep the controller pointing at the current view
                controller.webView = webView
                android.util.Log.d("WebViewUpdate", "✓ WebView updated for section: ${section.title}")
            }
            )
            
            // The overlay comes after AndroidView in the Box, so it covers the page with 90%
            // opaque white while the controller reports loading.
            if (controller.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.9f)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LoaderIcon(modifier = Modifier.size(48.dp))
                    }
                }
            }
        }
    }
}

/**
 * Spins the loader drawable one full turn every 1000ms at constant speed, and restarting from 360
 * to 0 degrees looks seamless. The modifier passed in sets the size and the icon fills it.
 */
@Composable
fun LoaderIcon(modifier: Modifier = Modifier) {
    val infiniteTransition = rememberInfiniteTransition(label = "loader")
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )
    
    Box(
        modifier = modifier
            .graphicsLayer {
                // The angle is read inside the graphicsLayer block, so each frame updates the
                // layer.
                rotationZ = rotation
            }
    ) {
        Icon(
            painter = painterResource(id = R.drawable.loader),
            contentDescription = "Loading",
            modifier = Modifier.fillMaxSize(),
            tint = Color(0xFF007AFF) // Blue color
        )
    }
}

/**
 * Shows three cards, each passing a button click to one callback; the modifier goes to the inner
 * Column, not to the Scaffold.
 */
@Composable
fun SettingsScreen(
    onReset: () -> Unit,
    onClearCache: () -> Unit,
    onRequestNotifications: ((Boolean) -> Unit) -> Unit,
    modifier: Modifier = Modifier
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = modifier
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card {
                ListItem(
                    headlineContent = { Text("Reset app") },
                    supportingContent = { Text("Clear saved configuration and return to the code entry screen.") },
                    trailingContent = {
                        TextButton(onClick = onReset) {
                            Text("Reset")
                        }
                    }
                )
            }
            
            Card {
                ListItem(
                    headlineContent = { Text("Clear cache") },
                    supportingContent = { Text("Remove cached pages and force resources to reload from the server.") },
                    trailingContent = {
                        TextButton(onClick = onClearCache) {
                            Text("Clear")
                        }
                    }
                )
            }
            
            // The button passes an empty callback, so the Boolean result of the request is not
            // used here.
            Card {
                ListItem(
                    headlineContent = { Text("Notifications") },
                    supportingContent = { Text("Request notification permissions without leaving the app.") },
                    trailingContent = {
                        TextButton(onClick = {
                            onRequestNotifications { }
                        }) {
                            Text("Request")
                        }
                    }
                )
            }
        }
    }
}

/**
 * Returns null for null, blank or rejected input, and a Compose Color otherwise. For example,
 * "#FF0000" gives opaque red, while "ff0000" has no leading # and is not a colour name, so
 * parseColor throws and the result is null.
 */
internal fun parseColorOrNull(hex: String?): Color? {
    return if (hex.isNullOrBlank()) {
        null
    } else {
        try {
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/**
 * A fixed information screen with a Close action that calls onClose and a button that opens a web
 * address through LocalUriHandler; it keeps no state.
 */
@Composable
fun DefaultAppScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nimbo Studio") },
                actions = {
                    IconButton(onClick = onClose) {
                        Text(
                            "Close",
                            color = Color(0xFF0D99FF),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        val uriHandler = androidx.compose.ui.platform.LocalUriHandler.current
        
        Column(
            modifier = modifier
                .padding(paddingValues)
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.bryjmark),
                contentDescription = null,
                modifier = Modifier.size(80.dp)
            )
            
            Text(
                text = "Welcome to Nimbo\nStudio",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth()
            )
            
            Text(
                text = "Your app preview is\nready to explore",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = "✅", modifier = Modifier.padding(2.dp))
                        Text(
                            text = "Preview your changes instantly",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = "🚀", modifier = Modifier.padding(2.dp))
                        Text(
                            text = "Share on App Store & Google Play",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(text = "📈", modifier = Modifier.padding(2.dp))
                        Text(
                            text = "Track ratings & optimize performance",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "What is AppViewer?",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Preview your custom mobile app before it goes live. Ready to build the real thing? Nimbo Studio gives you everything you need.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // The address is handed to the platform's URI handler, which opens it outside this
            // screen.
            OutlinedButton(
                onClick = {
                    uriHandler.openUri("https://nimbo.example")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(
                    text = "🌐",
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(
                    text = "Open nimbo.example",
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
