/*
 * Stateless top-level helpers shared across the app for logging, random tokens, MD5 digests,
 * reading a path and query from an intent, converting a cursor to JSON and comparing URL hosts.
 */
package com.example.skilltx

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.random.Random

fun logMsg(msg: String) = Log.i("updater", msg)

const val alphabet: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * Appends 32 characters drawn uniformly from the 62-character alphabet, each append making a new
 * array, then joins them into one 32-character string.
 */
fun randomIt(): String = arrayOf<Char>().let {
    var res = it
    for(i in 1..32) {
        res += alphabet.get(Random.nextInt(0, alphabet.length))
    }
    res.joinToString("")
}


/**
 * Reads the whole file into memory. BigInteger drops leading zero digits and padStart restores
 * them; e.g. a digest whose first byte is 0x0a gives 31 hex digits before padding to 32.
 */
fun md5File(file: String): String  {
    return MessageDigest.getInstance("MD5")
            .let {
                it.update(File(file).readBytes())
                BigInteger(1, it.digest()).toString(16).padStart(32, '0')
            }
}

fun md5String(input: String)
        = MessageDigest.getInstance("MD5")
        .let {
            // Produces the same lowercase 32-digit form as md5File, over the UTF-8 bytes of the
            // string.
            BigInteger(1, it.digest(input.toByteArray())).toString(16)
                    .padStart(32,  '0')
        }

fun extractPathFromIntent(intent: Intent): IntentLink {
    val extrasPath = intent.getStringExtra("path")
    if(extrasPath != null) {
        // Splits on every '?': "a/b?x=1" gives path "a/b" and query "x=1", while "a?b?c" keeps
        // only "b" as the query.
        val parts = extrasPath.split("?")
        val extrasQuery =
                if(parts.size > 1) {
                    parts[1]
                } else {
                    null
                }

        return IntentLink(parts[0], extrasQuery)
    } else if(intent.action == Intent.ACTION_VIEW && intent.data != null) {
        // deep link: the path without its leading slash, plus the query
        val path = intent.data?.path?.drop(1) ?: ""
        return IntentLink(path, intent.data?.query)
    } else {
        return IntentLink()
    }
}

fun cursorToJSON(cursor: Cursor): JSONArray {
    val resSet = JSONArray()
    // For an empty cursor moveToFirst fails and isAfterLast is already true, so the result is an
    // empty array.
    cursor.moveToFirst()
    while (!cursor.isAfterLast) {
        val totalColumn = cursor.columnCount
        val rowObject = JSONObject()
        for (i in 0 until totalColumn) {
            if (cursor.getColumnName(i) != null) {
                // Each value is read as a string; a column that cannot be read that way is logged
                // and left out of the row.
                try {

                    rowObject.put(cursor.getColumnName(i), cursor.getString(i))
                } catch (e: Exception) {
                    Log.d("token", "cursorToJSON error: ${e.message}")
                }
            }
        }
        resSet.put(rowObject)
        cursor.moveToNext()
    }
    // Closes the cursor the caller passed in, so the caller cannot use it after this call.
    cursor.close()
    return resSet
}

fun checkIsSameHosts(url1: String, url2: String): Boolean {
    val first = Uri.parse(url1)
    val second = Uri.parse(url2)
    // Only the hosts are compared, so scheme, port and path are ignored and http and https URLs on
    // one host match; two strings without a host both give null and also match.
    return first.host == second.host
}
