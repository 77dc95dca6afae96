/*
 * Pairs the updater's current phase with the epoch time in milliseconds after which the loop may
 * act again.
 */
package com.example.skilltx

data class UpdaterState(val state: UpdaterStateType, val time2switch: Long)
