package ai.meldavex.app.maker.viewer.cache

import ai.meldavex.app.maker.viewer.IconToDownload
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import com.caverock.androidsvg.SVG
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Manages downloading and caching menu icons.
 * Icons are downloaded in parallel and cached as PNG files in the app's files directory.
 *
 * Example usage:
 * ```kotlin
 * val iconCache = IconCacheManager.getInstance(context)
 *
 * // Download icons in background
 * lifecycleScope.launch {
 *     iconCache.downloadAndCacheIcons(listOf(
 *         IconToDownload("home", "https://example.com/icon.svg"),
 *         IconToDownload("cart", "https://example.com/cart.svg")
 *     ))
 * }
 *
 * // Retrieve cached icon later
 * val iconFile = iconCache.getCachedIconFile("home")
 * if (iconFile != null) {
 *     val bitmap = BitmapFactory.decodeFile(iconFile.absolutePath)
 *     imageView.setImageBitmap(bitmap)
 * }
 * ```
 *
 * Thread Safety:
 * - This is a singleton accessed via [getInstance]
 * - Downloads run on Dispatchers.IO
 * - Concurrent downloads of differently named icons write to different files
 */
class IconCacheManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "IconCacheManager"
        private const val ICON_SIZE_DP = 72
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 15000

        @Volatile
        private var INSTANCE: IconCacheManager? = null

        /**
         * Get the singleton instance of IconCacheManager.
         *
         * @param context Application or Activity context (will be converted to application context)
         * @return The singleton instance
         */
        fun getInstance(context: Context): IconCacheManager {
            // Double-checked locking. INSTANCE is volatile, so the unsynchronized read sees a
            // fully published instance.
            return INSTANCE ?: synchronized(this) {
                // The application context is kept so the singleton does not hold an Activity
                // alive.
                INSTANCE ?: IconCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val cacheDir: File by lazy {
        File(context.filesDir, "icons").apply {
            if (!exists()) {
                mkdirs()
                Log.d(TAG, "Created icon cache directory: $absolutePath")
            }
        }
    }

    /**
     * Resolve the cache file for an icon name, or null if it would lie outside the cache directory.
     */
    private fun iconFile(name: String): File? {
        val file = File(cacheDir, "$name.png")
        val basePath = cacheDir.canonicalPath + File.separator
        // The separator is appended so a sibling such as "icons2" cannot pass the prefix test. A
        // name like "../x" resolves outside the cache directory and yields null, so callers treat
        // it as invalid or uncached.
        return if (file.canonicalPath.startsWith(basePath)) file else null
    }

    /**
     * Download and cache multiple icons in parallel.
     * Icons are downloaded asynchronously and stored as PNG files.
     *
     * This method:
     * - Downloads all icons concurrently using coroutines
     * - Writes progress logs for each icon
     * - Continues processing even if some icons fail to download
     * - Skips icons that are already cached
     *
     * @param icons List of icons to download, each with a name and URL
     */
    suspend fun downloadAndCacheIcons(icons: List<IconToDownload>) = withContext(Dispatchers.IO) {
        Log.d(TAG, "📥 Downloading ${icons.size} icons...")

        // Download all icons in parallel
        icons.map { icon ->
            async {
                // Each icon catches its own failure, so one bad URL or decode error is only logged
                // and does not cancel the sibling downloads in this scope.
                try {
                    downloadIcon(icon.name, icon.url)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to download icon '${icon.name}': ${e.message}", e)
                }
            }
        }.awaitAll()

        Log.d(TAG, "✅ All icons processed")
    }

    /**
     * Download a single icon from a URL and cache it as a PNG file.
     * Handles both SVG and raster image formats.
     *
     * The icon is:
     * - Resized to ICON_SIZE_DP (72dp)
     * - Converted to a template image (black with alpha preserved) if it is an SVG
     * - Saved as PNG in the cache directory
     *
     * @param name The icon name (used as cache key and file name)
     * @param urlString The URL to download the icon from
     * @throws Exception if download or processing fails
     */
    private suspend fun downloadIcon(name: String, urlString: String) {
        Log.d(TAG, "📥 Starting download - Name: '$name', URL: '$urlString'")

        // Skip if already cached
        if (hasIcon(name)) {
            Log.d(TAG, "⏭️  Icon '$name' already cached, skipping")
            return
        }

        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS

            // Disable caching
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.useCaches = false

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including 204 or an unfollowed redirect, fails this
                // icon.
                throw IllegalStateException("HTTP $responseCode from icon URL")
            }

            val inputStream = connection.inputStream
            // The whole response body is held in memory before decoding.
            val bytes = inputStream.readBytes()
            Log.d(TAG, "📦 Downloaded ${bytes.size} bytes for '$name'")

            // Check if it's an SVG
            val isSvg = urlString.endsWith(".svg", ignoreCase = true)

            val bitmap = if (isSvg) {
                Log.d(TAG, "🎨 Converting SVG to bitmap for '$name'")
                convertSvgToBitmap(bytes)
            } else {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalStateException("Failed to decode image")
            }

            // Resize and save to cache
            saveImageToCache(bitmap, name)

            Log.d(TAG, "✅ Cached icon '$name'")
        } finally {
            // This runs on every exit, including the status-code throw and decode failures.
            connection.disconnect()
        }
    }

    /**
     * Convert SVG bytes to a Bitmap using AndroidSVG library.
     *
     * @param svgBytes The SVG file content as bytes
     * @return The rendered bitmap
     * @throws Exception if SVG parsing or rendering fails
     */
    private fun convertSvgToBitmap(svgBytes: ByteArray): Bitmap {
        try {
            val svg = SVG.getFromInputStream(ByteArrayInputStream(svgBytes))

            // Target size in pixels
            val targetSizePx = (ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()

            Log.d(TAG, "📐 SVG original dimensions: ${svg.documentWidth}x${svg.documentHeight}")

            // Create bitmap with transparency
            val bitmap = Bitmap.createBitmap(targetSizePx, targetSizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // SVG's document dimensions, falling back to 100 when unknown
            val svgWidth = if (svg.documentWidth > 0) svg.documentWidth else 100f
            val svgHeight = if (svg.documentHeight > 0) svg.documentHeight else 100f

            // Calculate scale to fit SVG inside target size while preserving aspect ratio
            val scaleX = targetSizePx.toFloat() / svgWidth
            val scaleY = targetSizePx.toFloat() / svgHeight

            // Use the smaller scale to fit entirely within bounds (letterbox/pillarbox effect)
            val scale = min(scaleX, scaleY)

            // Calculate the scaled dimensions
            val scaledWidth = svgWidth * scale
            val scaledHeight = svgHeight * scale

            // Calculate offsets to center the scaled SVG in the bitmap
            val offsetX = (targetSizePx.toFloat() - scaledWidth) / 2f
            val offsetY = (targetSizePx.toFloat() - scaledHeight) / 2f

            // Apply translation (centering) and scaling
            canvas.translate(offsetX, offsetY)
            canvas.scale(scale, scale)

            Log.d(TAG, "✓ SVG scaling: ${scale}x, offset: ($offsetX, $offsetY), target: ${targetSizePx}x$targetSizePx")

            // Render SVG to canvas
            svg.renderToCanvas(canvas)

            Log.d(TAG, "✓ SVG rendered successfully")

            // Convert to template image (black with original alpha)
            return convertToTemplateImage(bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "❌ SVG rendering failed: ${e.message}", e)
            throw e
        }
    }

    /**
     * Convert an image to a template image (black pixels with original alpha).
     *
     * Technical details:
     * - Create a new ARGB_8888 bitmap filled with black
     * - Preserve alpha from source using DST_IN PorterDuff mode
     * - Result: Only pixels that have alpha in the source will be visible
     *
     * The original bitmap is recycled.
     *
     * @param original The original bitmap with colors/transparency
     * @return A new bitmap with black pixels and preserved alpha
     */
    private fun convertToTemplateImage(original: Bitmap): Bitmap {
        val templateBitmap = Bitmap.createBitmap(
            original.width,
            original.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(templateBitmap)
        val paint = Paint()

        // Fill entire canvas with pure black (0xFF000000)
        canvas.drawColor(0xFF000000.toInt())

        // Apply DST_IN to preserve alpha from source image
        // Only areas that have alpha in the source will remain visible
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // With DST_IN, the result keeps the black destination colour multiplied by the source
        // alpha. Every source colour is dropped and only its coverage remains.
        canvas.drawBitmap(original, 0f, 0f, paint)

        Log.d(TAG, "✓ Converted to template image")

        // Clean up original if it's different from the template
        if (original != templateBitmap) {
            // The source bitmap is recycled here and must not be used after this call.
            original.recycle()
        }

        return templateBitmap
    }

    /**
     * Save a bitmap to the cache directory as a PNG file.
     * The bitmap is resized to ICON_SIZE_DP (72dp) before saving.
     *
     * @param bitmap The bitmap to save
     * @param name The cache key / file name (without extension)
     */
    private fun saveImageToCache(bitmap: Bitmap, name: String) {
        val file = iconFile(name) ?: run {
            // The bitmap is recycled before throwing because the caller never gets it back.
            // Nothing is written for an invalid name.
            bitmap.recycle()
            throw IllegalArgumentException("Invalid icon name '$name'")
        }

        // Resize to fixed size (72dp x 72dp) for consistency
        val targetSizePx = (ICON_SIZE_DP * context.resources.displayMetrics.density).toInt()

        // SVG output is already targetSizePx square and is saved unchanged. Raster images are
        // stretched to a square, so non-square sources lose their aspect ratio.
        val finalBitmap = if (bitmap.width != targetSizePx || bitmap.height != targetSizePx) {
            Bitmap.createScaledBitmap(
                bitmap,
                targetSizePx,
                targetSizePx,
                true // filter for smooth scaling
            ).also {
                // The size check guarantees createScaledBitmap returned a new bitmap, so the input
                // can be recycled without freeing the result.
                bitmap.recycle()
            }
        } else {
            bitmap
        }

        // Save as PNG. A failed write leaves no file, so the icon is downloaded again.
        try {
            FileOutputStream(file).use { out ->
                check(finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "Failed to encode icon '$name'" }
            }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        Log.d(TAG, "💾 Saved icon '$name' to: ${file.absolutePath} (${file.length()} bytes)")

        // The bitmap is freed once it is written, so readers always load the PNG from disk.
        finalBitmap.recycle()
    }

    /**
     * Get the cached icon file, or null if not cached.
     *
     * Example usage:
     * ```kotlin
     * val iconFile = iconCache.getCachedIconFile("home")
     * if (iconFile != null) {
     *     val bitmap = BitmapFactory.decodeFile(iconFile.absolutePath)
     *     imageView.setImageBitmap(bitmap)
     * }
     * ```
     *
     * @param name The icon name
     * @return The cached icon file, or null if not found
     */
    fun getCachedIconFile(name: String): File? {
        val file = iconFile(name)
        // A name that escapes the cache directory is reported as not cached.
        return if (file != null && file.exists()) {
            // Log image dimensions for debugging
            try {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // inJustDecodeBounds reads only the header and allocates no pixels. An unreadable
                // file leaves outWidth and outHeight at -1.
                BitmapFactory.decodeFile(file.absolutePath, options)
                Log.d(TAG, "✓ Loading cached icon '$name' - Dimensions: ${options.outWidth}x${options.outHeight}px, File size: ${file.length()} bytes")
            } catch (e: Exception) {
                Log.w(TAG, "✓ Found cached icon '$name' but couldn't read dimensions: ${e.message}")
            }
            file
        } else {
            Log.d(TAG, "❌ Icon '$name' not in cache")
            null
        }
    }

    /**
     * Check if an icon is cached.
     *
     * It simply checks if the icon file exists in the cache directory.
     *
     * @param name The icon name
     * @return true if the icon file exists, false otherwise
     */
    fun hasIcon(name: String): Boolean {
        // False both for missing files and for names that resolve outside the cache directory.
        return iconFile(name)?.exists() == true
    }

    /**
     * Clear a specific icon from the cache.
     *
     * Use this when an icon needs to be re-downloaded.
     *
     * @param name The icon name
     */
    fun clearIcon(name: String) {
        // An invalid name is a silent no-op, and a missing file logs nothing because delete
        // returns false.
        val file = iconFile(name) ?: return
        if (file.delete()) {
            Log.d(TAG, "🗑️  Cleared cached icon '$name'")
        }
    }

    /**
     * Clear the entire icon cache.
     *
     * This deletes all cached icon files from the cache directory.
     * Use with caution - icons will need to be re-downloaded.
     */
    fun clearCache() {
        // Accessing cacheDir creates the directory if needed. listFiles returns null on an I/O
        // error, so the count is 0. The count is the number of files listed, not the number
        // confirmed deleted.
        val files = cacheDir.listFiles()
        val count = files?.size ?: 0
        files?.forEach { it.delete() }
        Log.d(TAG, "🗑️  Icon cache cleared ($count files deleted)")
    }

    /**
     * Get statistics about the cache.
     *
     * @return CacheStats containing information about cache size and contents
     */
    fun getCacheStats(): CacheStats {
        // Every entry in the directory is counted, not only PNGs.
        val files = cacheDir.listFiles() ?: emptyArray()
        val totalSize = files.sumOf { it.length() }

        return CacheStats(
            iconCount = files.size,
            totalSizeBytes = totalSize,
            cachePath = cacheDir.absolutePath
        )
    }
}
