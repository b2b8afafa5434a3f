package ai.meldavex.util

import ai.meldavex.GrowTestBase.Companion.zip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UnzipperTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun unzip(bytes: ByteArray?, into: String = "out"): Boolean {
        val archive = File(folder.root, "a.zip").apply { delete(); bytes?.let { writeBytes(it) } }
        return Unzipper(archive.path, File(folder.root, into).path).unzip()
    }

    @Test
    fun safeNamesKeepLettersDigitsDashesUnderscoresAndDots() {
        assertEquals("cart-reminder_2.v1", Unzipper.getSafeFileName("cart-reminder_2.v1"))
        assertEquals("my_file_1_.zip", Unzipper.getSafeFileName("my file(1).zip"))
        assertEquals(".._.._x", Unzipper.getSafeFileName("../../x"))
    }

    @Test
    fun unzipsArchivesAndRefusesBadOnes() {
        assertTrue(unzip(zip("index.html" to "<p>", "css/a.css" to "p{}")))
        assertEquals("p{}", File(folder.root, "out/css/a.css").readText())
        assertFalse(unzip(zip("../evil.txt" to "x"), into = "slip"))
        assertFalse(File(folder.root, "evil.txt").exists())
        assertFalse(unzip("not a zip".toByteArray(), into = "text"))
        assertFalse(unzip(null, into = "missing"))
        assertFalse(unzip(zip("dir/" to ""), into = "dirs"))
        // A sibling folder whose name begins with the destination's is outside it; a destination given with ".." still takes its entries.
        assertFalse(unzip(zip("../out2/evil.txt" to "x")))
        assertFalse(File(folder.root, "out2/evil.txt").exists())
        assertTrue(unzip(zip("a.txt" to "a"), into = "out/../dotted"))
        // An entry that can't be written fails the whole archive.
        assertFalse(unzip(zip("a" to "file", "a/b" to "under a file"), into = "clash"))
    }
}
