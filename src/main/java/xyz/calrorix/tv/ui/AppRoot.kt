/*
 * Draws the app's single UI tree inside the theme: a full-screen box paints the page picked from
 * model.screen, then the dialog from model.dialog, then the toast, so each later layer sits on top
 * of the earlier ones. Android Back goes to model.back() first, and only when that returns false
 * does the press-twice-to-exit check run. While webShown is true, both this back handler and all
 * dialogs are switched off.
 */
package xyz.calrorix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The whole UI tree: the active page, modal dialogs and a toast.
 *
 * Back handling and dialogs are switched off while the web view is shown.
 */
@Composable
fun AppRoot(model: AppModel, webShown: Boolean, onExit: () -> Unit) {
    CalrorixTheme {
        // ── Android Back ───────────────────────────────────────────────
        var lastBack by remember { mutableStateOf(0L) }
        // With the handler disabled while the web view is shown, Back presses are not handled
        // here.
        BackHandler(enabled = !webShown) {
            // A false result means the model had nothing left to go back from, so the press counts
            // toward exiting.
            if (!model.back()) {
                val now = System.currentTimeMillis()
                // Example: presses at 10000 ms and then 11500 ms are 1500 ms apart, so onExit
                // runs. A later press at 14000 ms is 2500 ms after 11500 ms, so it shows the hint
                // and restarts the window. Because lastBack starts at 0, the first press always
                // shows the hint.
                if (now - lastBack < 2000) onExit()
                else { lastBack = now; model.say("Press Back again to exit") }
            }
        }

        // paper fills the whole screen behind every page, and TopStart anchors pages that do not
        // fill the box.
        Box(modifier = Modifier.fillMaxSize().background(C.paper), contentAlignment = Alignment.TopStart) {
            // ── pages ──────────────────────────────────────────────────
            when (val s = model.screen) {
                is Screen.Home -> WithRail(model, "home") { HomeScreen(model) }
                is Screen.Search -> WithRail(model, "search") { SearchScreen(model) }
                is Screen.Link -> WithRail(model, "link") { LinkScreen(model) }
                is Screen.Profiles -> ProfilesScreen(model)
                is Screen.Title -> TitleScreen(model, s.meta, s.autoPlay)
            }

            // ── modals ─────────────────────────────────────────────────
            if (!webShown) {
                when (val d = model.dialog) {
                    is Dlg.WatchChoice -> WatchChoiceDialog(model, d)
                    is Dlg.Invite      -> InviteDialog(model)
                    is Dlg.JoinCode    -> JoinCodeDialog(model)
                    is Dlg.Together    -> TogetherDialog(model)
                    is Dlg.RemoveContinue -> RemoveContinueDialog(model, d.item)
                    is Dlg.Update      -> UpdateDialog(model)
                    null -> {}
                }
            }

            // ── toast ──────────────────────────────────────────────────
            model.toast?.let { Toast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)) }
        }
    }
}
