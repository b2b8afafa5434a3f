package ai.meldavex.app.maker.viewer.cache

/**
 * Statistics about the icon cache.
 *
 * @property iconCount Number of cached icons
 * @property totalSizeBytes Total size of cache in bytes
 * @property cachePath Absolute path to the cache directory
 */
data class CacheStats(
    val iconCount: Int,
    val totalSizeBytes: Long,
    val cachePath: String
) {
    /**
     * Total size in kilobytes.
     */
    val totalSizeKB: Double get() = totalSizeBytes / 1024.0
}
