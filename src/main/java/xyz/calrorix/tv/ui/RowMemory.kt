package xyz.calrorix.tv.ui

import androidx.compose.ui.focus.FocusRequester

/** Per-row focus memory: one FocusRequester per key, plus the last focused key. */
class RowMemory {
    val requesters = HashMap<Any, FocusRequester>()
    var last: Any? = null
    /**
     * The same key always returns the same requester, created on first use.
     */
    fun requester(key: Any) = requesters.getOrPut(key) { FocusRequester() }
}
