/*
 * Phases of the update loop; only US_WAITING leads to a new fetch.
 */
package com.example.skilltx

enum class UpdaterStateType {
    US_WAITING,
    US_DOWNLOADING,
    US_WAITING_USER_INPUT
}
