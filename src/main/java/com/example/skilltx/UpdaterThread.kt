/*
 * Runs a background loop that polls a server manifest for a different APK version, downloads it,
 * checks its MD5, asks the user through a dialog and hands the file to the system installer. One
 * AtomicReference holds the current UpdaterState, and the loop acts only when time2switch has
 * passed and the state is US_WAITING, moving to US_DOWNLOADING for the fetch. Every outcome of the
 * download, dialog and install steps ends in switchToWaiting with a delay, which re-arms the loop.
 * VersionsHistoryContainer, loaded lazily from the external directory, holds the versions the user
 * chose never to be offered again.
 */
package com.example.skilltx

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.beust.klaxon.Klaxon
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

class UpdaterThread(private val externalDir: Lazy<String>, private val appContext: Context, private val activity: MainActivity) {
    /**
     * Starts in US_WAITING with a 30-second deadline, so the pass made right at construction
     * returns early; the first real check happens one sleep later, about 20 minutes after start.
     */
    private val state = AtomicReference(UpdaterState(UpdaterStateType.US_WAITING, System.currentTimeMillis() + 30000))
    /**
     * Created on first use, which is also when externalDir is first read; both the download path
     * and the dialog consult it.
     */
    private val versionsDict: VersionsHistoryContainer by lazy {
        VersionsHistoryContainer(externalDir.value)
    }
    private var updaterThread: Thread

    init {
        // A non-daemon thread started at construction whose loop never ends, so each constructed
        // instance polls on its own.
        updaterThread = thread (start = true, isDaemon = false, name = "u-checker") {
            while(true) {
                try {
                    executeUpdaterStateMachineStep()
                }catch (e: Exception) {
                    // Any exception from a step, such as a network or parse failure, sends the
                    // state back to waiting for 20 minutes instead of ending the thread.
                    logMsg("failed to check updates: $e")
                    switchToWaiting(20 * 60 * 1000)
                }
                // A fixed 20-minute pause between passes, so a shorter waiting delay only takes
                // effect at the next pass; for example, switchToWaiting(0) leads to a download
                // about 20 minutes later.
                Thread.sleep(20 * 60 * 1000)
            }
        }
    }

    private fun executeDownloadSteps() {
        val updateUrl = Uri.parse(activity.url)
                .buildUpon()
                .appendEncodedPath("apps/android-manifest.json")
                .build()
        logMsg("checking for updates... $updateUrl")
        val conn = URL(updateUrl.toString())
                .openConnection()
        conn.connect()

        // The whole body is read as UTF-8; a null stream falls through to the failure log below.
        val json = conn.getInputStream()?.use { it.readBytes() }?.toString(Charsets.UTF_8)
        if(json != null) {
            logMsg("got update json: $json")

            // A null parse result also reaches the failure path at the end of the method.
            val updateInfo = Klaxon().parse<UpdateInfo>(json)
            if(updateInfo != null) {
                if(versionsDict.shouldWeSkipVersion(updateInfo.version)) {
                    logMsg("version ${updateInfo.version} were marked as skipped before... not downloading...")
                    switchToWaiting(20*60*1000)
                    return
                }

                // Only an exact match with this fixed version string counts as current; any other
                // version string proceeds to download.
                if (updateInfo.version == "v23") {
                    logMsg("remote proposes version ${updateInfo.version} and our current version is v23, doing nothing...")
                    switchToWaiting(20*60*1000)
                    return
                }

                // While this runs, the state stays US_DOWNLOADING and loop passes only log. The
                // callback rejects a file whose MD5 differs from the manifest's and waits 20
                // minutes; otherwise it moves on to the user prompt.
                tryFetchUpdate(updateInfo, externalDir.value, appContext) { pathToApk ->
                    if (md5File(pathToApk) != updateInfo.md5) {
                        logMsg("Incorrect md5 for ${updateInfo.version}")
                        switchToWaiting(20 * 60 * 1000)
                    } else {
                        shouldWeAttemptInstallingUpdate(updateInfo.version, pathToApk)
                    }
                }
                // Returns without changing state, so leaving US_DOWNLOADING is up to the callback
                // above.
                return
            }
        }
        logMsg("failed to fetch json from $updateUrl")
        switchToWaiting(20*60*1000)
    }

    private fun switchToDownloading() {
        // Replaces the whole state object and keeps the existing time2switch.
        state.set(state.get().copy(state = UpdaterStateType.US_DOWNLOADING))
    }

    private fun switchToWaitingUserInput() {
        state.set(state.get().copy(state = UpdaterStateType.US_WAITING_USER_INPUT))
    }

    /**
     * The delay is counted from the call; e.g. 20*60*1000 sets time2switch to now plus 1,200,000
     * ms, while the default 0 lets the next pass act.
     */
    fun switchToWaiting(waitTimeMS: Long = 0) {
        state.set(state.get().copy(state = UpdaterStateType.US_WAITING, time2switch = System.currentTimeMillis() + waitTimeMS))
    }

    private fun executeUpdaterStateMachineStep() {
        // Nothing runs before the deadline, whatever the current state.
        if(state.get().time2switch > System.currentTimeMillis()) {
            return
        }

        when (state.get().state) {
            UpdaterStateType.US_WAITING -> {
                switchToDownloading()
                executeDownloadSteps()
            }
            UpdaterStateType.US_DOWNLOADING -> {
                logMsg("still downloading... just skipping...")
            }

            UpdaterStateType.US_WAITING_USER_INPUT -> {
                logMsg("waiting for user input... just skipping...")
            }
        }
    }

    /**
     * Called from the download callback with a checked APK path. It shows a three-button dialog
     * and parks the state in US_WAITING_USER_INPUT while it is open; the listener returns to
     * US_WAITING with a delay that depends on the answer.
     */
    fun shouldWeAttemptInstallingUpdate(version: String, apk: String) {
        if (versionsDict.shouldWeSkipVersion(version)) {
            logMsg("version $version were previously marked as skipped...")
            switchToWaiting(20*60*1000)
            return
        }
        // Maps the clicked button to a result; any other button code is treated as Not now.
        val listener = { _: DialogInterface, it: Int ->
            val res = when (it) {
                AlertDialog.BUTTON_POSITIVE -> VersionDialogResult.VDR_YES_INSTALL
                AlertDialog.BUTTON_NEGATIVE -> VersionDialogResult.VDR_NOT_NOW
                AlertDialog.BUTTON_NEUTRAL -> VersionDialogResult.VDR_SKIP_VERSION
                else -> VersionDialogResult.VDR_NOT_NOW
            }

            when (res) {
                VersionDialogResult.VDR_YES_INSTALL -> {
                    logMsg("user confirmed he wants update right now...")
                    attemptInstallUpdate(apk)
                    // Reached after the install intent is sent and the activity is finished; the
                    // state still re-arms the loop.
                    switchToWaiting(20*60*1000)
                }
                VersionDialogResult.VDR_NOT_NOW -> {
                    logMsg("not installing update for now (user rejected)....")
                    switchToWaiting(20*60*1000)
                }
                VersionDialogResult.VDR_SKIP_VERSION -> {
                    logMsg("skipping the version, user told us to do so...")
                    versionsDict.markVersionAsSkipped(version)
                    // Skip is stored in the history file and waits 40 minutes, twice as long as
                    // the other answers.
                    switchToWaiting(40*60*1000)
                }
            }

        }
        // Dismissing the dialog without pressing a button is routed through the listener as the
        // negative button, so it behaves like Remind me later.
        AlertDialog.Builder(this.activity)
                .setTitle("Update is ready")
                .setMessage("Do you want to install version $version?")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("Remind me later", listener)
                .setOnCancelListener { listener(it, AlertDialog.BUTTON_NEGATIVE) }
                .setNeutralButton("Skip the version", listener).create().show()
        // Set after show(), so passes made while the dialog is open only log.
        switchToWaitingUserInput()
    }

    private fun attemptInstallUpdate(apk: String) {
        val file = File(apk)
        logMsg("file with apk is E:${file.exists()}, P:${file.absolutePath}")
        val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this.appContext, this.appContext.packageName, file)
        } else {
            Uri.fromFile(file)
        }

        val intent = Intent(Intent.ACTION_VIEW, apkUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

        // Assigning flags replaces those added above and leaves only NEW_TASK and CLEAR_TASK,
        // which is why the read grant is added again on the next line; NEW_TASK is needed to start
        // an activity from the application context.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        this.appContext.startActivity(intent)
        this.activity.finish()
    }
}
