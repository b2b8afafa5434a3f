/*
 * Models a semantic version with major, minor and patch numbers plus optional pre-release and
 * build tags, and validates each part when it is constructed. The parse method turns a string into
 * an instance, filling any absent number with zero, and toString turns it back into text.
 * compareTo orders versions by their numbers first, then ranks a version without a pre-release
 * above one with it, and then compares the dot-separated pre-release identifiers. Build metadata
 * never affects the ordering, but data-class equality still includes it. The next* methods build
 * successor versions with the lower numbers reset to zero and both tags dropped.
 */
package ai.meldavex.campaign

import kotlin.math.min

/**
 * Semantic version.
 *
 * See semver.org for more details.
 */
data class SemVer(
    val major: Int = 0,
    val minor: Int = 0,
    val patch: Int = 0,
    val preRelease: String? = null,
    val buildMetadata: String? = null
) :
    Comparable<SemVer> {

    /**
     * A negative number throws IllegalArgumentException. A tag must be dot-separated identifiers
     * of ASCII letters, digits and hyphens, so "" or "a..b" is rejected.
     */
    init {
        require(major >= 0) { "Major version must be a positive number" }
        require(minor >= 0) { "Minor version must be a positive number" }
        require(patch >= 0) { "Patch version must be a positive number" }
        if (preRelease != null) {
            val valid:Boolean = "[\\dA-Za-z\\-]+(?:\\.[\\dA-Za-z\\-]+)*".toRegex().matches(preRelease)
            require(valid) { "Pre-release version is not valid" }
        }
        if (buildMetadata != null) {
            val valid:Boolean = "[\\dA-Za-z\\-]+(?:\\.[\\dA-Za-z\\-]+)*".toRegex().matches(buildMetadata)
            require(valid) { "Build metadata is not valid" }
        }
    }

    /**
     * Returns the first difference found, so 1.2.3 against 1.3.0 returns -1 at the minor check and
     * the patch numbers are never compared.
     */
    override fun compareTo(other: SemVer): Int {
        return when {
            // Compare major versions
            major > other.major -> 1

            major < other.major -> -1

            // Compare minor versions
            minor > other.minor -> {
                1
            }

            minor < other.minor -> {
                -1
            }

            // Compare patch versions
            patch > other.patch -> {
                1
            }

            patch < other.patch -> {
                -1
            }

            // Compare pre-release versions
            preRelease == null && other.preRelease == null -> {
                0
            }

            // A pre-release ranks below the same plain release, so 1.0.0-alpha is lower than
            // 1.0.0.
            preRelease != null && other.preRelease == null -> {
                -1
            }

            preRelease == null && other.preRelease != null -> {
                1
            }

            else -> {
                // Both tags are non-null in this branch, so the empty-string fallbacks are never
                // used.
                val myPreRelease = preRelease ?: ""
                val otherPreRelease = other.preRelease ?: ""
                var comparison = 0

                val parts = myPreRelease.split(".")
                val otherParts = otherPreRelease.split(".")
                val commonSize = min(parts.size, otherParts.size)

                for (i in 0..<commonSize) {
                    val part = parts[i]
                    val otherPart = otherParts[i]
                    if (part != otherPart) {
                        // A numeric identifier ranks below an alphanumeric one, so "1" is lower
                        // than "alpha".
                        val isPartInt = this.isNumeric(part)
                        val isOtherPartInt = this.isNumeric(otherPart)

                        if (isPartInt && !isOtherPartInt) {
                            return -1
                        }
                        if (!isPartInt && isOtherPartInt) {
                            return 1
                        }
                        if (!isPartInt && !isOtherPartInt) {
                            // This is ordinal string order, so "alpha" is lower than "beta" and
                            // "Beta" is lower than "alpha" because uppercase letters sort first.
                            if (part.compareTo(otherPart) > 0) {
                                return 1
                            } else if (part.compareTo(otherPart) < 0) {
                                return -1
                            }
                        } else {
                            // Digit strings too large for Int are compared as big integers.
                            val partNumber: Int
                            val otherPartNumber: Int
                            try {
                                partNumber = part.toInt()
                                otherPartNumber = otherPart.toInt()
                            } catch (e: NumberFormatException) {
                                // This path is reached when either digit string overflows Int.
                                // BigInteger.compareTo returns -1, 0 or 1 here as well.
                                return part.toBigInteger().compareTo(otherPart.toBigInteger())
                            }
                            if (partNumber > otherPartNumber) {
                                return 1
                            } else if (partNumber < otherPartNumber) {
                                return -1
                            }
                        }
                    }
                }

                // Equal common identifiers: the one with fewer identifiers has lower precedence
                if (parts.size == commonSize && otherParts.size > commonSize) {
                    // When all shared identifiers are equal, "alpha" against "alpha.1" gives -1.
                    comparison = -1
                } else if (parts.size > commonSize && otherParts.size == commonSize) {
                    comparison = 1
                }
                // The result stays 0 only when both identifier lists are the same length and
                // match.
                comparison
            }
        }
    }

    private fun isNumeric(str: String): Boolean {
        // Accepts leading zeros, so "01" counts as numeric and parses to 1.
        return ("\\d+").toRegex().matches(str)
    }

    fun isInitialDevelopmentPhase(): Boolean {
        return major == 0
    }

    /**
     * The tags are discarded, so 1.4.2-rc.1 becomes 2.0.0.
     */
    fun nextMajor(): SemVer {
        return SemVer(this.major + 1, 0, 0, null, null)
    }

    fun nextMinor(): SemVer {
        return SemVer(this.major, this.minor + 1, 0, null, null)
    }

    /**
     * The result for 1.4.2-rc.1 is 1.4.3, not 1.4.2.
     */
    fun nextPatch(): SemVer {
        return SemVer(this.major, this.minor, this.patch + 1, null, null)
    }

    override fun toString(): String {
        val result = StringBuilder()

        // This is followed by "-pre-release" and then "+build" when those tags are present.
        result.append("$major.${minor}.${patch}")

        if (preRelease != null) {
            result.append('-')
            result.append(preRelease)
        }
        if (buildMetadata != null) {
            result.append('+')
            result.append(buildMetadata)
        }

        return result.toString()
    }

    companion object {
        @JvmStatic
        fun parse(version: String): SemVer {
            // Every group is optional, so "1" gives 1.0.0, "1.2" gives 1.2.0 and "" gives 0.0.0.
            // The pattern rejects leading zeros in the numbers, and a number that overflows Int
            // makes toInt throw NumberFormatException.
            val matchResult = "(0|[1-9]\\d*)?(?:\\.)?(0|[1-9]\\d*)?(?:\\.)?(0|[1-9]\\d*)?(?:-([\\dA-Za-z\\-]+(?:\\.[\\dA-Za-z\\-]+)*))?(?:\\+([\\dA-Za-z\\-]+(?:\\.[\\dA-Za-z\\-]+)*))?"
                .toRegex().matchEntire(version)

            if (matchResult != null) {
                return SemVer(
                    if (matchResult.groupValues[1].isEmpty()) 0 else matchResult.groupValues[1].toInt(),
                    if (matchResult.groupValues[2].isEmpty()) 0 else matchResult.groupValues[2].toInt(),
                    if (matchResult.groupValues[3].isEmpty()) 0 else matchResult.groupValues[3].toInt(),
                    if (matchResult.groupValues[4].isEmpty()) null else matchResult.groupValues[4],
                    if (matchResult.groupValues[5].isEmpty()) null else matchResult.groupValues[5]
                )
            } else {
                throw IllegalArgumentException("Invalid version string [$version]")
            }
        }
    }
}
