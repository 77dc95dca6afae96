/*
 * The three answers the update dialog's buttons map to.
 */
package com.example.skilltx

enum class VersionDialogResult {
    VDR_YES_INSTALL,
    VDR_NOT_NOW,
    VDR_SKIP_VERSION
}
