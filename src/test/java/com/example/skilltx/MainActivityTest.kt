/*
 * Robolectric tests that run MainActivity's updater against a local HTTP server serving a manifest
 * and an apk. Each test starts an activity pointed at that server and forces one updater step with
 * check. It then inspects the prompt dialog, the started install intent, the skip history, the
 * updater state or the apk fetch count. offered and md5 are read each time the manifest is served,
 * so a test changes them before calling check.
 */
package com.example.skilltx

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 binds a free ephemeral port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}/"
    private var offered = "v24"
    private var md5 = "44b7d352026ef7177875a6cb619d638f" // MD5 of "apk"
    private var apkFetches = 0

    @Before
    fun serve() {
        server.createContext("/apps/android-manifest.json") {
            reply(it, """{"version": "$offered", "md5": "$md5", "url": "${base}app.apk"}""")
        }
        // Counts downloads so tests can tell whether the updater fetched the apk.
        server.createContext("/app.apk") { apkFetches++; reply(it, "apk") }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, body: String) {
        // The bodies are ASCII, so the character count equals the number of bytes sent.
        exchange.sendResponseHeaders(200, body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    /**
     * The url is redirected after setup and before check runs any updater step.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.url = base }

    // what the updater thread does once its wait is over
    private fun check(activity: MainActivity) {
        // The wait is set to zero, and the private step method is then run by reflection on the
        // test thread.
        activity.updater.switchToWaiting(0)
        UpdaterThread::class.java.getDeclaredMethod("executeUpdaterStateMachineStep")
            .apply { isAccessible = true }.invoke(activity.updater)
        // Runs whatever the step posted to the main looper before the test inspects the UI.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun click(button: Int) {
        dialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startCreatesTheUpdater() {
        assertNotNull(start().updater)
    }

    @Test
    fun yesInstallsTheDownloadedApk() {
        val activity = start()
        check(activity)
        assertEquals("Do you want to install version v24?", dialog()!!.findViewById<TextView>(android.R.id.message)!!.text)
        click(AlertDialog.BUTTON_POSITIVE)
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("skilltx.com", install.data!!.authority)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skippedVersionIsKeptAndNotDownloadedAgain() {
        val activity = start()
        check(activity)
        // The neutral button records v24 as skipped in the history kept under the external files
        // directory.
        click(AlertDialog.BUTTON_NEUTRAL)
        val dir = activity.getExternalFilesDir(null)!!.path
        assertTrue(VersionsHistoryContainer(dir).shouldWeSkipVersion("v24"))
        check(start())
        // The second activity's check finds v24 skipped, so only the first activity fetched the
        // apk.
        assertEquals(1, apkFetches)
    }

    @Test
    fun cancelledPromptGoesBackToWaiting() {
        val activity = start()
        check(activity)
        dialog()!!.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        val state = UpdaterThread::class.java.getDeclaredField("state").apply { isAccessible = true }.get(activity.updater)
        // The private state field is an AtomicReference holding an UpdaterState.
        assertEquals(UpdaterStateType.US_WAITING, ((state as AtomicReference<*>).get() as UpdaterState).state)
    }

    @Test
    fun wrongMd5AsksNothing() {
        // This digest no longer matches the served body, so the apk is fetched but no prompt
        // appears.
        md5 = "0".repeat(32)
        check(start())
        assertEquals(1, apkFetches)
        assertNull(dialog())
    }

    @Test
    fun runningVersionIsNotDownloaded() {
        offered = "v23"
        check(start())
        assertEquals(0, apkFetches)
        assertNull(dialog())
    }
}
