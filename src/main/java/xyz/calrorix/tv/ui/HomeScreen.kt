package xyz.calrorix.tv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import xyz.calrorix.tv.Updater

/** Start inset screens pad their content by so it clears the collapsed rail. */
val LocalRailInset = compositionLocalOf { RAIL }
/** A screen registers a function here that moves focus back into its content;
 *  the rail calls it on → and after a dialog closes. */
val LocalEnterHook = compositionLocalOf { EnterHook() }

/** Collapsed and expanded rail widths; the open rail overlays the content
 *  instead of pushing it. */
val RAIL = 76.dp
private val RAIL_OPEN = 236.dp

private val emphasized = CubicBezierEasing(.2f,0f,0f,1f)
// Backing behind the collapsed rail, fading out to the right.
private val railShade = Brush.horizontalGradient(
    0f to Color(0xD9141110),
    0.7f to Color(0x80141110),
    1f to Color(0x00141110))
@Composable fun WithRail(model: AppModel, current:String, content: @Composable () -> Unit) {
    val info = model.info
    var railFocused by remember { mutableStateOf(false) }
    // A dialog keeps the rail collapsed even while the rail still holds focus.
    val railOpen = railFocused && model.dialog == null
    val railWidth by animateDpAsState(
        if (railOpen) RAIL_OPEN else RAIL,
        tween(240, easing = emphasized), label = "railWidth")
    // Fades the labels and the panel in and out with the rail.
    val railPanel by animateFloatAsState(
        if (railOpen) 1f else 0f,
        tween(if (railOpen) 200 else 140), label = "railPanel")
    val requester = remember { FocusRequester() }
    val hook = remember { EnterHook() }
    val context = LocalContext.current
    LaunchedEffect(Unit) { model.checkUpdate(Updater.installedCode(context)) }
    // A closed dialog bumps refocusTick: after a short delay, move focus back
    // into the screen. The first run (tick 0) does nothing.
    LaunchedEffect(model.refocusTick) {
        // refocusTick starts at 0, so the first launch is not a dialog close.
        if (model.refocusTick == 0) return@LaunchedEffect
        delay(120)
        // Invoking a non-null fn yields Unit, which is not null, so the `?:` branch runs only when
        // no screen has registered a hook.
        hook.fn?.invoke() ?: try { requester.requestFocus() } catch (e: Exception) {}
    }
    val focusManager = LocalFocusManager.current
    Box(Modifier.fillMaxSize().dpadThrottle()) {
        // Screen content, grouped for focus and reachable through `requester`.
        Box(Modifier.fillMaxSize().focusRequester(requester).focusGroup()) {
            // The inset stays at the collapsed width because the open rail overlays the content
            // rather than resizing it.
            CompositionLocalProvider(LocalRailInset provides RAIL, LocalEnterHook provides hook) { content() }
        }
        // Backing for the collapsed rail; fades out as the panel opens.
        Box(Modifier.fillMaxHeight().width(RAIL + 40.dp)
            .alpha(1f - railPanel)
            .background(railShade))
        // Dims the content while the rail is open.
        if (railPanel > 0.01f) {
            // At full open the content is dimmed by black at 55% alpha, from railPanel 1 × .55.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = railPanel * .55f)))
        }
        // The rail column sits over the content and grows while it holds focus.
        Column(Modifier
            .fillMaxHeight()
            .width(railWidth)
            .padding(if (railOpen) 10.dp else 0.dp)
            .then(if (railPanel > 0.01f) {
                // The panel fill and clip are applied only once the fade has started, so the
                // collapsed rail stays transparent apart from railShade.
                Modifier
                    .alpha(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF1E1917).copy(alpha = railPanel))
            } else Modifier)
            // Refresh the info when focus enters the rail.
            .onFocusChanged {
                // hasFocus stays true while focus moves between rows of the rail, so info
                // refreshes only when focus first enters the rail.
                if (it.hasFocus && !railFocused) model.refreshInfo()
                railFocused = it.hasFocus
            }
            // ← is swallowed at the rail; → hands focus back to the screen.
            .onPreviewKeyEvent {
                // Only KeyDown is consumed, so the matching KeyUp still passes through.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) return@onPreviewKeyEvent true
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) {
                    val fn = hook.fn
                    if (fn != null) fn()
                    else {
                        // Focus the content group first so the move right starts from inside the
                        // screen, not from the rail.
                        try { requester.requestFocus() } catch (e: Exception) {}
                        focusManager.moveFocus(FocusDirection.Right)
                    }
                    // Consuming → keeps the default focus search from also moving focus after the
                    // hook has run.
                    true
                } else false
            }
            .padding(horizontal = if (railOpen) 8.dp else 14.dp,
                     vertical = if (railOpen) 14.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Wordmark, shown only while the rail is open.
            Text("r/Calrorix", style = MaterialTheme.typography.titleMedium, color = C.accent,
                modifier = Modifier.padding(start = 12.dp, bottom = 6.dp)
                    .alpha(railPanel)
                    .height(if (railOpen) 26.dp else 0.dp))
            // Current profile → Profiles screen.
            val profile = info.profile
            // An empty profile shows "Profile" as the label and "?" in the avatar.
            RailRow(profile.ifEmpty { "Profile" }, railPanel, current=="profiles", "Switch profile",
                lead = { Avatar(info.profile.ifEmpty { "?" }, 30.dp) }, onClick = { model.go(Screen.Profiles) })
            Spacer(Modifier.height(10.dp))
            RailRow("Search", railPanel, current=="search", null, Icons.Default.Search, null, false) { model.go(Screen.Search) }
            RailRow("Home", railPanel, current=="home", null, Icons.Default.Home, null, false) { model.home() }
            // Active room: the row carries the live dot and resumes it.
            if (info.inRoom) {
                // The label depends only on whether nowPlaying is non-empty. The row always
                // resumes the room.
                RailRow(if (info.nowPlaying.isNotEmpty()) "Now playing" else "Your room", railPanel, false, null, Icons.Default.PlayArrow, null, true) { model.resume() }
            }
            RailRow("Watch together", railPanel, false, null, Icons.Default.Share, null, false) { model.dialog = Dlg.Together }
            RailRow("YouTube & links", railPanel, current=="link", null, Icons.Default.Send, null, false) { model.go(Screen.Link) }
            Spacer(Modifier.weight(1f))
            // Shows a dot when an update is available.
            RailRow(if (model.update!=null) "Update available" else "Updates", railPanel, false, null,
                Icons.Default.KeyboardArrowDown, null, model.update!=null) { model.dialog = Dlg.Update }
            RailRow("Addons", railPanel, false, null, Icons.Default.Add, null, false) { model.openWeb("addons") }
            RailRow("Account", railPanel, false, null, Icons.Default.Settings, null, false) { model.openWeb("account") }
        }
    }
}

/** One rail row: an icon (or a custom lead) and a label that fades with the rail. */
@Composable private fun RailRow(
    label:String, labels:Float, selected:Boolean, sub:String? = null,
    icon: ImageVector? = null, lead: (@Composable () -> Unit)? = null, live:Boolean = false,
    onClick:()->Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Rows with a second line are taller.
    Surface(onClick, modifier = Modifier.fillMaxWidth().height(if (sub != null) 54.dp else 46.dp)
            .onFocusChanged { focused = it.isFocused }, shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(14.dp)),
        // Flat fills: transparent at rest, ink when focused or pressed.
        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, contentColor = if (selected) C.ink else C.muted,
            focusedContainerColor = C.ink, focusedContentColor = C.paper, pressedContainerColor = C.ink, pressedContentColor = C.paper),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f)) {
        Box(Modifier.fillMaxSize()) {
            // The selected row gets an accent stripe, hidden while focused.
            if (selected && !focused) {
                Box(Modifier.align(Alignment.CenterStart).width(3.dp).height(20.dp)
                    .clip(RoundedCornerShape(2.dp)).background(C.accent))
            }
            Row(Modifier.fillMaxSize().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                    // A custom lead replaces the icon. The live dot is drawn over either one.
                    if (lead != null) lead()
                    else if (icon != null) Icon(icon, label, modifier = Modifier.size(24.dp))
                    // Live dot over the icon.
                    if (live) Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(C.accent))
                }
                Spacer(Modifier.width(14.dp))
                // With clipping, one line and no soft wrap, labels are cut at the row edge while
                // the rail width animates instead of wrapping onto new lines.
                Column(Modifier.alpha(labels).clipToBounds()) {
                    Text(label, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false)
                    if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall,
                        maxLines = 1, softWrap = false)
                }
            }
        }
    }
}

@Composable fun HomeScreen(model: AppModel) {
    val railInset = LocalRailInset.current
    LaunchedEffect(Unit){ model.loadContinue() }
    val rows = model.rows
    // The poster that currently has focus.
    val focused = remember { mutableStateOf<Meta?>(null) }
    // The title shown in the hero; follows `focused` with a short lag.
    val hero = remember { mutableStateOf<Meta?>(null) }
    // True while focus is in the rows; the hero then shrinks.
    val inRows = remember { mutableStateOf(false) }
    // collectLatest cancels a pending 140 ms delay when focus moves again, so while scrolling
    // quickly through posters the hero changes only once focus settles. The first title (when the
    // hero is still null) shows at once.
    LaunchedEffect(Unit) { snapshotFlow{ focused.value }.collectLatest{ m -> val last=hero.value; if(m!=last){ if(last!=null) delay(140); hero.value=m } } }
    // This is null while there are no rows or the first row has no items yet. Hero and initial
    // focus then wait.
    val meta: Meta? = rows.firstOrNull()?.items?.value?.firstOrNull()
    val requester = remember { FocusRequester() }
    // Set once the initial focus has landed.
    val seated = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // snapshotFlow emits the current value first, so the list also scrolls to the top once on
    // entry while inRows starts false.
    LaunchedEffect(Unit) { snapshotFlow{ inRows.value }.collect { if(!it) listState.animateScrollToItem(0) } }
    val scope = rememberCoroutineScope()
    // Focus requesters of the mounted posters, keyed "rowKey|poster".
    val requesters = remember { HashMap<String, FocusRequester>() }
    // Last row key and poster, read when the screen is entered.
    val last = remember { arrayOf<String?>(model.homeLastRow, model.homeLastPoster) }
    // Register how focus comes back into Home from the rail; re-registered when the rows change.
    val hook = LocalEnterHook.current
    // Keyed on rows because the hook reads `rows` to find the row index. A stale closure would
    // search an older list. Clearing on dispose makes the rail fall back to the content requester
    // plus a move right.
    DisposableEffect(rows) {
        hook.fn = {
            scope.launch {
                // last was filled once when first remembered, so later changes to homeLastRow or
                // homeLastPoster are not seen here.
                val k = last[0].orEmpty(); val pi = last[1]
                // The Continue row, when there is one, comes before the rows in the list, so a
                // rows index is one short of the list item index that scrollToItem expects.
                val s = if (k.isNotEmpty()) rows.indexOfFirst { it.row.key == k } else -1
                if (s >= 0) listState.scrollToItem(s + if (model.continueItems.isNotEmpty()) 1 else 0)
                // This key must match how PosterItemContent registers its poster requesters. It is
                // null when that poster has not been composed, and focus then goes to the Play button,
                // which can take it only once the rows are closed, as ↑ from the top row does.
                val target = if (s >= 0) requesters["$k|$pi"] else null
                if (target == null) { inRows.value = false; delay(40) }
                // requestFocus throws if the requester is not attached to a composed node. This
                // happens with the Play requester when there is no hero title.
                try { (target ?: requester).requestFocus() } catch (e: Exception) {}
            }
        }
        onDispose { hook.fn = null }
    }

    Box(Modifier.fillMaxSize().background(C.paper)) {
        HeroBackdrop(hero, meta, inRows)
        Column(Modifier.fillMaxSize()) {
            HeroText(hero, meta, loading = model.rowsLoading, requester = requester, model = model, inRows = inRows)
            VerticalPin(0.105f) {
            LazyColumn(state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f).padding(start = railInset).clipToBounds(),
                contentPadding = PaddingValues(top = 4.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                content = HomeScreenLazyColumnContent(model, rows, inRows, scope, requester, requesters, focused, last))
            }
        }
    }
    // Whether the last visited row has finished loading (or failed, or is gone).
    val data = rows.firstOrNull { it.row.key == model.homeLastRow }
    // This is true when no row matches homeLastRow, so a missing or empty last row never holds up
    // initial focus.
    val wantedReady = data?.let { it.items.value.isNotEmpty() || it.failed.value } ?: true
    // Initial focus: the last visited poster if its row is there, else the Play button.
    LaunchedEffect(meta != null, wantedReady) {
        if (meta == null || seated.value || !wantedReady) return@LaunchedEffect
        val k = model.homeLastRow
        val s = if (k.isNotEmpty()) rows.indexOfFirst { it.row.key == k } else -1
        // Scrolling first lets the wanted row compose its posters, so their requesters can
        // register during the retries below.
        if (s >= 0) listState.scrollToItem(s + if (model.continueItems.isNotEmpty()) 1 else 0)
        // The posters may not be composed yet, so retry for a while; Play takes focus at once when
        // no row is wanted, else only once the last try finds no poster.
        for (tries in 0 until 15) {
            delay(80)
            val target = if (s >= 0) requesters["$k|${model.homeLastPoster}"] else null
            val seat = target ?: requester.takeIf { s < 0 || tries == 14 } ?: continue
            try {
                seat.requestFocus()
                // This is reached only when requestFocus did not throw, so the requester was
                // attached.
                seated.value = true
                return@LaunchedEffect
            } catch (e: Exception) {}
        }
    }
}

/** Hero backdrop image with its fades; shrinks while focus is in the rows. */
@Composable private fun HeroBackdrop(hero: State<Meta?>, meta: Meta?, inRows: State<Boolean>) {
    // Fall back to the first item until something has focus.
    val h = hero.value ?: meta
    // Backdrop height goes from 72% to 56% of the screen. It uses the same 420 ms emphasized curve
    // as the hero text so both move together.
    val heroH by animateFloatAsState(if (inRows.value) 0.56f else 0.72f,
        tween(420, easing = emphasized), label = "backdropH")
    Box(Modifier.fillMaxWidth().fillMaxHeight(heroH)) {
        // No image maps to "" so that Crossfade has a non-null key; Img draws its placeholder for
        // "" and requests nothing.
        Crossfade(targetState = h?.heroImage ?: "",
            modifier = Modifier.fillMaxHeight().fillMaxWidth(0.84f).align(Alignment.CenterEnd),
            animationSpec = tween(450), label = "hero", content = ComposableSingletonsHomeScreen.backdropImage)
        Box(Modifier.fillMaxHeight().fillMaxWidth(0.84f).align(Alignment.CenterEnd).fadeLeft())
        Box(Modifier.fillMaxSize().fadeUp())
    }
}

/** Hero text: kind, title, facts, description and the Play / More info buttons. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable private fun HeroText(hero: State<Meta?>, meta: Meta?, loading: Boolean, requester: FocusRequester, model: AppModel, inRows: MutableState<Boolean>) {
    val h = hero.value ?: meta
    // While focus is in the rows the block gets shorter, the title smaller
    // and the buttons fade out.
    val rowsOpen = inRows.value
    // The block goes from 248 dp to 150 dp tall. With Arrangement.Bottom and clipToBounds, the top
    // of the text is cut off rather than pushing the rows down.
    val heroH by animateDpAsState(if (rowsOpen) 150.dp else 248.dp, tween(420, easing = emphasized), label = "heroH")
    val buttons by animateFloatAsState(if (rowsOpen) 0f else 1f, tween(260), label = "heroButtons")
    val title by animateFloatAsState(if (rowsOpen) 26f else 34f, tween(420, easing = emphasized), label = "titleSize")
    val railInset = LocalRailInset.current
    Column(Modifier.padding(start = railInset + 22.dp, top = 22.dp, end = 40.dp).height(heroH).clipToBounds(),
        verticalArrangement = Arrangement.Bottom) {
        if (h != null) {
            Text(if (h.isSeries) "SHOW" else "MOVIE", style = MaterialTheme.typography.labelMedium, color = C.accent,
                modifier = Modifier.padding(start = 6.dp))
            Spacer(Modifier.height(6.dp))
            Text(h.name, style = MaterialTheme.typography.displaySmall.copy(
                fontSize = title.sp, lineHeight = (title + 6f).sp), color = C.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).widthIn(max = 440.dp))
            if (h.facts.isNotEmpty()) Text(h.facts, color = C.muted, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 6.dp, top = 6.dp))
            if (h.description.isNotEmpty()) Text(h.description, color = C.ink, style = MaterialTheme.typography.bodyMedium,
                maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).widthIn(max = 400.dp).padding(top = 6.dp))
            Row(
                Modifier
                    .padding(top = (6f * buttons).dp)
                    .height((64f * buttons).dp)
                    .alpha(buttons)
                    .padding(6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Focusing a button leaves the rows; the buttons can't be
                // focused while the rows are open, and ↑ goes nowhere.
                val gate = Modifier
                    .onFocusChanged { if (it.isFocused) inRows.value = false }
                    .focusProperties {
                        up = FocusRequester.Cancel
                        // `rowsOpen` is read at composition, so focusability updates on the
                        // recomposition after inRows changes.
                        canFocus = !rowsOpen
                    }
                // `requester` is attached only here. Initial focus and the rail hook fall back to
                // Play, and it exists only while a hero title does.
                PillButton("Play", { model.go(Screen.Title(h, true)) }, true, Icons.Default.PlayArrow, Modifier.focusRequester(requester).then(gate))
                PillButton("More info", { model.go(Screen.Title(h)) }, false, Icons.Default.Info, gate)
            }
        } else if (loading) Text("Loading…", color = C.muted)
    }
}
