/*
 * A link's path plus its optional query, defaulting to an empty path and no query.
 */
package com.example.skilltx

data class IntentLink(val path: String = "", val query: String? = null)
