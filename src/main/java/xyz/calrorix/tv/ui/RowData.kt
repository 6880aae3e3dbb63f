package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** One row's live data, held in observable state. */
class RowData(val row: Row) {
    /**
     * Each field is Compose state, so readers recompose when it is replaced.
     */
    val items = mutableStateOf<List<Meta>>(emptyList())
    val failed = mutableStateOf(false)
    val logo = mutableStateOf("")
    // Top-10 catalogs are shown with ranks.
    val ranked: Boolean get() = row.url.contains("/top10/")
}
