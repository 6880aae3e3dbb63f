package xyz.calrorix.tv.ui

/** One horizontal catalog strip; [url] is the catalog endpoint it loads from. */
data class Row(
    val key: String,
    val title: String,
    val type: String,
    val url: String,
)
