/*
 * Models an offered update and downloads its apk into a fixed file, then reports the saved path
 * through the main looper.
 */
package com.example.skilltx

import android.content.Context
import android.os.Handler
import java.io.File
import java.net.URL

// apps/android-manifest.json: the offered version, its apk's MD5 and the apk's absolute address
data class UpdateInfo(val version: String, val md5: String, val url: String)

// downloads the apk on the calling thread, then hands its path to onFetched on the main thread
fun tryFetchUpdate(info: UpdateInfo, externalDir: String, context: Context, onFetched: (String) -> Unit) {
    /**
     * The file name is fixed, so each fetch overwrites the previous download.
     */
    val apk = File(externalDir, "update.apk")
    /**
     * Any network or file exception propagates to the caller, and onFetched is then never called.
     */
    URL(info.url).openStream().use { input -> apk.outputStream().use { input.copyTo(it) } }
    logMsg("fetched ${info.version} into ${apk.absolutePath}")
    Handler(context.mainLooper).post { onFetched(apk.absolutePath) }
}
