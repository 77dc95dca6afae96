/*
 * Robolectric unit tests of the shared helpers: MD5 hex output, random ids, reading a path from an
 * intent, cursor rows as JSON and host comparison.
 */
package com.example.skilltx

import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun md5KeepsLeadingZeros() {
        val file = File.createTempFile("md5", ".txt").apply { writeText("skilltx28") }
        // This digest starts with two zeros, so hex formatting that dropped leading zeros would
        // give 30 characters instead of 32.
        assertEquals("001f5849e0878690585f6b33591c9ae5", md5File(file.path))
        assertEquals("001f5849e0878690585f6b33591c9ae5", md5String("skilltx28"))
    }

    @Test
    fun randomItGives32LettersOrDigits() {
        val random = randomIt()
        assertEquals(32, random.length)
        assertTrue(random.all { it in alphabet })
        // Two consecutive values are expected to differ.
        assertNotEquals(random, randomIt())
    }

    @Test
    fun extractPathFromIntentReadsExtraOrDeepLink() {
        assertEquals(IntentLink("a/b", "x=1"), extractPathFromIntent(Intent().putExtra("path", "a/b?x=1")))
        assertEquals(IntentLink("a/b", null), extractPathFromIntent(Intent().putExtra("path", "a/b")))
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://skilltx.com/c/d?y=2"))
        assertEquals(IntentLink("c/d", "y=2"), extractPathFromIntent(deepLink))
        // An intent with neither a path extra nor data gives the default IntentLink.
        assertEquals(IntentLink(), extractPathFromIntent(Intent()))
    }

    @Test
    fun cursorToJSONGivesAnObjectPerRow() {
        val cursor = MatrixCursor(arrayOf("id", "name")).apply { addRow(arrayOf(1, "a")); addRow(arrayOf(2, "b")) }
        val rows = cursorToJSON(cursor)
        assertEquals(2, rows.length())
        // The integer cell comes back as the string "2".
        assertEquals("2", rows.getJSONObject(1).getString("id"))
        assertEquals("b", rows.getJSONObject(1).getString("name"))
        assertEquals(0, cursorToJSON(MatrixCursor(arrayOf("id"))).length())
    }

    @Test
    fun checkIsSameHostsComparesHosts() {
        // Only the hosts are compared: the scheme, path and query differ here, yet the result is
        // true.
        assertTrue(checkIsSameHosts("https://skilltx.com/a", "http://skilltx.com/b?c=1"))
        assertFalse(checkIsSameHosts("https://skilltx.com/a", "https://example.org/a"))
    }
}
