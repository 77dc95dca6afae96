/*
 * Activity whose only setup is creating the UpdaterThread, handing it the external files
 * directory, the application context and itself.
 */
package com.example.skilltx

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    // base address of the update server; a run or a test may point it elsewhere
    var url = "https://skilltx.com/"
    lateinit var updater: UpdaterThread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lazy defers getExternalFilesDir until it is first read, and the !! throws at that
        // point if the call returned null.
        updater = UpdaterThread(lazy { getExternalFilesDir(null)!!.absolutePath }, applicationContext, this)
    }
}
