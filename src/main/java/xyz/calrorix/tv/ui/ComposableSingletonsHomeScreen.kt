/*
 * Holds one composable lambda that passes a URL to Img with a fill-max-size modifier, shared with
 * HomeScreen as one static instance.
 */
package xyz.calrorix.tv.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Shared non-capturing composable lambda used by [HomeScreen].
 */
internal object ComposableSingletonsHomeScreen {
    @JvmField
    val backdropImage: @Composable (String) -> Unit = { url: String ->
        Img(url, Modifier.fillMaxSize())
    }
}
