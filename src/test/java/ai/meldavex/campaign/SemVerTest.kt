/*
 * Checks that SemVer.parse orders versions as semantic versioning does. It also checks that build
 * metadata is ignored in comparison, a missing patch counts as zero, text survives a round trip
 * and malformed strings are rejected.
 */
package ai.meldavex.campaign

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SemVerTest {
    @Test
    fun versionsOrderAsSemanticVersioningSays() {
        val ordered = listOf("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2", "1.0.0-beta.11",
            "1.0.0-rc.1", "1.0.0", "1.0.1", "1.2", "1.10.0", "2").map(SemVer::parse)
        // Both a < b and b > a are checked for each neighbouring pair, so compareTo must agree in
        // both directions.
        ordered.zipWithNext().forEach { (a, b) -> assertTrue("$a < $b", a < b && b > a) }
        assertEquals(0, SemVer.parse("1.0.0+a").compareTo(SemVer.parse("1.0.0+b")))
        assertEquals(SemVer(1, 2, 0), SemVer.parse("1.2"))
        assertEquals("1.2.3-rc.1+b.5", SemVer.parse("1.2.3-rc.1+b.5").toString())
        // A non-numeric part, a leading zero and an empty pre-release must each throw
        // IllegalArgumentException.
        for (bad in listOf("1.x", "01.0.0", "1.0.0-")) assertThrows(bad, IllegalArgumentException::class.java) { SemVer.parse(bad) }
    }
}
