/*
 * Holds one lazy-list item lambda that emits a 1 dp tall spacer, shared with TitleScreen as one
 * static instance.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared non-capturing lazy item content used by [TitleScreen].
 */
internal object ComposableSingletonsTitleScreen {
    @JvmField
    val endSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(1.dp))
    }
}
