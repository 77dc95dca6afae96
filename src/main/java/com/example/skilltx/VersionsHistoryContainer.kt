/*
 * Keeps the set of versions the user chose to skip. It is loaded once from a JSON file in the
 * given directory and rewritten whole on every change. Reads and writes lock on the same
 * reference, so a check never sees a mark that is only partly applied.
 */
package com.example.skilltx

import com.beust.klaxon.Klaxon
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.plus
import kotlin.io.readText
import kotlin.io.writeText

class VersionsHistoryContainer(externalDir: String) {
    private val dictFileName = "$externalDir/versions.dict.json"
    private val versionsDictionary: AtomicReference<Map<String, Boolean>>

    init {
        // A missing or unreadable file, or JSON that parses to null, starts with an empty map, so
        // no version is skipped.
        val map = try {
            val json = File(dictFileName).readText()
            logMsg("got json from filesystem: $json")
            Klaxon().parse<Map<String, Boolean>>(json) ?: mapOf()
        } catch (e: Exception) {
            logMsg("got exception processing prev. dict: $e")
            mapOf()
        }
        this.versionsDictionary = AtomicReference(map)
        logMsg("got fresh versions dict: $versionsDictionary")
    }

    fun shouldWeSkipVersion(version: String): Boolean {
        synchronized(this.versionsDictionary) {
            // A version missing from the map is not skipped.
            return this.versionsDictionary.get().get(version) ?: false
        }
    }

    fun markVersionAsSkipped(version: String) {
        synchronized(this.versionsDictionary) {
            // Builds a new map with the entry added or overwritten, so marking a version twice
            // still leaves a single true entry.
            val newDict = this.versionsDictionary.get() + mapOf(Pair(version, true))
            this.versionsDictionary.set(newDict)

            val newJson = Klaxon().toJsonString(newDict)
            // The in-memory map is updated before this write, so a failed write throws after the
            // skip has already taken effect for the current run only.
            File(dictFileName).writeText(newJson)
        }
    }

}
