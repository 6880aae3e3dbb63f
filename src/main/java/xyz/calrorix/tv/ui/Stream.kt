/*
 * Holds one stream option and its match details; remembered just returns usual.
 */
package xyz.calrorix.tv.ui

data class Stream(
    val url: String,
    val addon: String,
    val name: String,
    val title: String,
    val quality: String,
    val filename: String,
    val logo: String = "",
    val bitrate: Double = 0.0,
    val match: Int = 0,
    val matchWhy: String = "",
    val matchExact: Boolean = false,
    val usual: Boolean = false,
) {
    // Alias of usual.
    val remembered get() = usual
}
