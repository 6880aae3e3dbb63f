/*
 * Lazy-list item body that draws a 124 by 186 dp box with 10 dp rounded corners, filled with
 * C.paper2, for index i.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Fixed-size rounded box drawn for each placeholder item.
class PosterItemBox(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast result is discarded. If the item at i is not an Int, this throws
        // ClassCastException before the box is drawn.
        items[i] as Int
        Box(
            Modifier
                .width(124.dp)
                .height(186.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(C.paper2)
        )
    }
}
