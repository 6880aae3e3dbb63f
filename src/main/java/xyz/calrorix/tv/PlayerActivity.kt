package xyz.calrorix.tv

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

/**
 * The native playback surface.
 *
 * Playback events are sent out through MainActivity, and commands come in through
 * [handle].
 */
class PlayerActivity : Activity() {

    private lateinit var view: PlayerView
    private var player: ExoPlayer? = null

    lateinit var invitePrompt: InvitePrompt

    private lateinit var cover: FrameLayout
    private lateinit var coverImage: ImageView
    private lateinit var coverTitle: TextView
    private lateinit var coverStatus: TextView
    private lateinit var spinner: ProgressBar

    private lateinit var controls: PlayerControls

    /** Sends in-player feedback upstream to the page. */
    fun emitAction(action: String) = emit("action") { put("action", action) }

    /** Reports the chosen subtitle language. */
    fun emitSubPref(lang: String) = emit("subpref") { put("lang", lang) }

    /** Hands a chat text up to the page. */
    fun emitChat(text: String) = emit("chat") { put("text", text.take(500)) }

    /**
     * Another episode was chosen. The current stream is paused and muted, and the
     * cover comes up with the new title until the page starts the next one.
     */
    fun emitEpisode(id: String, label: String = "") {
        // Set before the pause so its callback does not bring the control bar back up.
        switchingEpisode = true
        // The pause below is ours, so its callback is reported as an echo.
        expectPlayWhenReady = false
        player?.let {
            it.pause()
            // Silent across the switch.
            it.volume = 0f
        }
        controls.hideBar()
        view.visibility = View.INVISIBLE // stop rendering immediately
        coverTitle.text = label.ifEmpty { titleText }
        coverStatus.text = "Starting…"
        spinner.visibility = View.VISIBLE
        cover.animate().cancel()
        // Cancels any running fade and starts from transparent, so the cover fades in over 220 ms
        // even if it was mid-fade.
        cover.alpha = 0f
        cover.visibility = View.VISIBLE
        cover.animate().alpha(1f).setDuration(220).start()
        emit("episode") { put("id", id) }
    }

    /** Asks the page to remove a participant. */
    fun emitKick(id: String) = emit("kick") { put("id", id) }

    /** A host asked you to join their room. Answered in place. */
    fun showInvite(roomId: String, from: String, device: String, title: String) {
        invitePrompt.show(from, device, title) { accept ->
            emit("invite-answer") {
                put("roomId", roomId)
                put("accept", accept)
            }
        }
    }

    /** Chat on or off. */
    fun emitChatPref(on: Boolean) = emit("chatpref") { put("on", on) }

    /** The invite prompt takes keys while it is shown; otherwise the controls get them first. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the prompt is shown the controls never see keys; keys it does not take go to the
        // default dispatch.
        if (::invitePrompt.isInitialized && invitePrompt.visible) {
            if (invitePrompt.onKey(event)) return true
            return super.dispatchKeyEvent(event)
        }
        // The isInitialized checks cover keys arriving before onCreate has built these.
        if (::controls.isInitialized && controls.onKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /** Whether "ready" has already been reported for the current stream. */
    private var readySent = false
    var url: String = ""
        private set
    var titleText: String = ""
        private set

    /** Subtitle delay, subtracted from the playback position before looking up a cue. */
    var subDelayMs = 0L

    /** External subtitles, drawn from the playback position by [subTicker]. */
    val subs = SubtitleEngine()

    /** Redraws the external subtitle line for the current position. */
    private val subTicker = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && !previewing && subs.cues.isNotEmpty()) {
                // A positive delay shows lines later: at position 10 000 ms with a 500 ms delay
                // the cue at 9 500 ms is drawn.
                val ms = p.currentPosition - subDelayMs
                val t = subs.textAt(ms)
                if (t != lastSubText) {
                    lastSubText = t
                    view.subtitleView?.setCues(
                        if (t.isEmpty()) emptyList()
                        else listOf(androidx.media3.common.text.Cue.Builder().setText(t).build())
                    )
                }
            }
            // Reposted every 120 ms whether or not anything was drawn; it stops only when
            // onDestroy clears the handler.
            handler.postDelayed(this, 120)
        }
    }

    /** The text shown most recently, to skip redundant redraws. */
    private var lastSubText = ""

    /** The user's subtitle look, saved in preferences. */
    private val subPrefs by lazy { getSharedPreferences("player", MODE_PRIVATE) }
    /**
     * Each setter saves the choice and restyles at once. Defaults: size M, position index 1, first
     * colour, background index 1, first font.
     */
    var subSize: Int get() = subPrefs.getInt("subSize", 1); set(v) { subPrefs.edit().putInt("subSize", v).apply(); applySubtitleStyle() }
    var subPos: Int get() = subPrefs.getInt("subPos", 1); set(v) { subPrefs.edit().putInt("subPos", v).apply(); applySubtitleStyle() }
    var subColor: Int get() = subPrefs.getInt("subColor", 0); set(v) { subPrefs.edit().putInt("subColor", v).apply(); applySubtitleStyle() }
    var subBg: Int get() = subPrefs.getInt("subBg", 1); set(v) { subPrefs.edit().putInt("subBg", v).apply(); applySubtitleStyle() }
    var subFont: Int get() = subPrefs.getInt("subFont", 0); set(v) { subPrefs.edit().putInt("subFont", v).apply(); applySubtitleStyle() }

    /**
     * Loads an external subtitle file off the main thread. On success the player's own
     * text tracks are disabled. [done] is told whether loading worked.
     */
    fun useExternalSubtitle(u: String, done: (Boolean) -> Unit) {
        Thread {
            val ok = subs.load(u)
            DevLog.log("sub-ext", "load ok=$ok cues=${subs.cues.size} err=${subs.lastError} url=${u.take(60)}")
            runOnUiThread {
                // Text tracks stay enabled when loading failed or the Activity is finishing.
                if (ok && !isFinishing) {
                    // Keep the player's own text track from drawing over the external lines.
                    player?.let { p ->
                        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    }
                    // A NUL character never equals a cue's text, so the next tick redraws even
                    // when the loaded cue matches the last text shown.
                    lastSubText = "\u0000"
                }
                // Called in every case, including failure and while finishing.
                done(ok)
            }
        }.start()
    }

    /** Drops the external subtitles and clears what is shown. */
    fun clearExternalSubtitle() {
        subs.clear()
        lastSubText = ""
        view.subtitleView?.setCues(emptyList())
    }

    fun previewSubtitles(on: Boolean) {
        previewing = on
        if (on) {
            view.subtitleView?.setCues(listOf(androidx.media3.common.text.Cue.Builder()
                .setText("This is how your subtitles look").build()))
        } else {
            // Let the next tick redraw rather than trusting the last text.
            lastSubText = "\u0000"
            // The ticker skips drawing while there are no external cues, so without this clear the
            // sample line would stay on screen.
            if (subs.cues.isEmpty()) view.subtitleView?.setCues(emptyList())
        }
    }

    /** While previewing, the subtitle ticker must not overwrite the sample. */
    private var previewing = false

    /** Applies subtitle size, colour, background, position and font to the subtitle view. */
    fun applySubtitleStyle() {
        val sv = view.subtitleView ?: return
        val sizeF = floatArrayOf(0.80f, 1.15f, 1.50f, 1.90f) // S M L XL
        // Bottom padding as a fraction of view height; the default index 1 leaves 8%.
        val posF = floatArrayOf(0.02f, 0.08f, 0.14f, 0.22f, 0.32f)
        val colour = intArrayOf(
            Color.WHITE,
            0xFFFFE066.toInt(),
            0xFF7FE3FF.toInt(),
            0xFF9DFF9D.toInt()
        )
        val fam = Typeface.create("casual", Typeface.NORMAL)
        val families = arrayOf(Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE, fam)
        // Background colour, edge type and edge colour for each background choice.
        val (bgColour, edgeT, edge) = when (subBg.coerceIn(0, 3)) {
            0 -> Triple(Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK)
            1 -> Triple(0xB0000000.toInt(), CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK)
            2 -> Triple(Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK)
            else -> Triple(Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK)
        }
        // Styling and sizes carried in the stream's own cues are ignored so the user's choices
        // win.
        sv.setApplyEmbeddedStyles(false) // our own caption rules only
        sv.setApplyEmbeddedFontSizes(false)
        // 0.0533 is the SubtitleView default fraction of view height; size M gives 0.0533 × 1.15 ≈
        // 0.061.
        sv.setFractionalTextSize(0.0533f * sizeF[subSize.coerceIn(0, 3)])
        sv.setBottomPaddingFraction(posF[subPos.coerceIn(0, 4)])
        sv.setStyle(androidx.media3.ui.CaptionStyleCompat(colour[subColor.coerceIn(0, 3)], bgColour, Color.TRANSPARENT, edgeT, edge, families[subFont.coerceIn(0, 3)]))
    }

    private val handler = Handler(Looper.getMainLooper())
    private var sid = ""
    /** Reports position and play state to the page once a second. */
    private val ticker = object : Runnable {
        override fun run() {
            emit("tick") {
                val p = player
                put("posMs", p?.currentPosition ?: 0L)
                put("playing", p?.playWhenReady ?: false)
                put("buffering", p?.playbackState == Player.STATE_BUFFERING)
            }
            handler.postDelayed(this, 1_000)
        }
    }
    /** True while a switch to another episode is in flight. */
    private var switchingEpisode = false

    /**
     * Remembers a play/pause we applied ourselves, so the resulting callback is
     * reported with `echo` set.
     *
     * We set the expectation BEFORE acting and clear it when the matching callback
     * arrives. If it never arrives the next change is reported as a genuine one.
     */
    private var expectPlayWhenReady: Boolean? = null

    /** The position of a seek we applied ourselves, so its callback is reported as an echo. */
    private var expectSeekMs: Long? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            val p = player ?: return
            // Sent once per stream; returning to READY after rebuffering does not repeat it. An
            // unknown duration (a negative C.TIME_UNSET) is reported as 0.
            if (state == Player.STATE_READY && !readySent) {
                readySent = true
                emit("ready") { put("durationMs", p.duration.coerceAtLeast(0)) }
                controls.autoPickPreferred()
                controls.showBar()
            }
            if (state == Player.STATE_ENDED) emit("ended") { put("posMs", p.currentPosition) }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // A null expectation never equals a Boolean, so callbacks are only echoes while armed.
            // A callback with the opposite value leaves the expectation armed.
            val isEcho = expectPlayWhenReady == playWhenReady
            if (isEcho) expectPlayWhenReady = null
            emit("state") {
                put("playing", playWhenReady)
                put("posMs", player?.currentPosition ?: 0L)
                put("echo", isEcho)
            }
            controls.updatePlayChip()
            // The bar comes up on pause only once the stream is ready and not during an episode
            // switch, which pauses by itself.
            if (!playWhenReady && readySent && !switchingEpisode) controls.showBar()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason != Player.DISCONTINUITY_REASON_SEEK) return

            // Any seek while armed counts as the echo; the new position is not compared with the
            // requested one.
            val isEcho = expectSeekMs != null
            if (isEcho) expectSeekMs = null
            emit("seek") { put("posMs", newPosition.positionMs); put("echo", isEcho) }
        }

        override fun onTracksChanged(tracks: Tracks) {
            controls.onTracksChanged()
        }

        /** Shows why playback failed on the cover and reports the error. */
        override fun onPlayerError(error: PlaybackException) {
            // Both decoder failures get the decode-specific message; every other error gets the
            // generic one.
            val codec = error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            coverStatus.text = if (codec)
                "This device can't decode that video (often 4K). Press Back and pick a 1080p stream."
                else "This TV can't play that stream. Press Back and pick another."
            // Cancelling first means a fade-out started by onRenderedFirstFrame never runs its end
            // action, so it cannot hide this error text.
            cover.animate().cancel(); cover.alpha = 1f; cover.visibility = View.VISIBLE
            spinner.visibility = View.GONE

            view.visibility = View.INVISIBLE
            controls.hideBar()
            emit("error") {
                put("code", error.errorCodeName)
                put("message", error.message ?: "")
            }
        }

        /** First frame actually painted: lift the cover. */
        override fun onRenderedFirstFrame() {
            // The spinner is hidden only after the 400 ms fade completes.
            cover.animate().alpha(0f).setDuration(400).withEndAction {
                cover.visibility = View.GONE
                spinner.visibility = View.GONE
            }.start()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        view = PlayerView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setShutterBackgroundColor(Color.TRANSPARENT)
            // The built-in controller is off; PlayerControls handles input.
            useController = false
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }

        // The cover shows the title and artwork until the first frame is drawn.
        cover = FrameLayout(this)
        coverImage = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val scrim = View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xF0000000.toInt(), 0x66000000, Color.TRANSPARENT)
            )
        }
        coverTitle = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
        }
        coverStatus = TextView(this).apply {
            setTextColor(0xDDFFFFFF.toInt()); textSize = 18f
            text = "Loading stream…"
        }
        spinner = ProgressBar(this).apply {
            indeterminateTintList = ColorStateList.valueOf(0xFFFF6A32.toInt())
        }
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(72, 0, 72, 64)
            addView(spinner, LinearLayout.LayoutParams(72, 72).apply { bottomMargin = 18 })
            addView(coverTitle)
            addView(coverStatus)
        }
        cover.addView(coverImage, FrameLayout.LayoutParams(-1, -1))
        cover.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        cover.addView(info, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        val root = FrameLayout(this).apply {
            // Black behind everything before the first frame exists.
            setBackgroundColor(Color.BLACK)
            addView(cover, FrameLayout.LayoutParams(-1, -1))
            // Added after the cover, so the player draws on top. The cover still shows through
            // because the view's background and shutter are transparent and it is hidden until a
            // frame arrives.
            addView(view, FrameLayout.LayoutParams(-1, -1))
            isFocusable = true
        }
        setContentView(root)
        // Lifts the subtitle view by 0.85 × h over 180 ms; h = 200 moves it up 170 px.
        controls = PlayerControls(this, root, { player }) { h ->
            view.subtitleView?.animate()
                ?.translationY(-h * 0.85f)
                ?.setDuration(180)
                ?.start()
        }
        invitePrompt = InvitePrompt(this, root)
        hideSystemBars()
        current = this
        applySubtitleStyle()
        // Posted once per Activity; start does not repost it.
        handler.post(subTicker)
        start(intent)
    }

    override fun onStart() { super.onStart(); DevLog.log("player-onStart", sid) }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        start(intent)
    }

    private fun start(i: Intent) {
        // A missing or empty url closes the player.
        val startUrl = i.getStringExtra("url") ?: return finish()
        if (startUrl.isEmpty()) return finish()
        // Removes the old player's listener first, so its callbacks cannot emit under the new
        // stream's sid.
        release() // handle a new URL arriving while one is already playing
        url = startUrl
        titleText = i.getStringExtra("title") ?: ""
        // New stream: drop any state still describing the previous one.
        controls.reset(titleText)
        subs.clear()
        subDelayMs = 0
        lastSubText = ""
        controls.setSubPref(i.getStringExtra("subPref") ?: "")
        controls.setChatOn(i.getBooleanExtra("chatOn", true))
        showCover(i.getStringExtra("art"), i.getStringExtra("title"))
        sid = i.getStringExtra("sid") ?: ""
        // Per-stream flags reset so "ready" fires once for the new stream and expectations left by
        // the old player cannot mark its callbacks as echoes.
        readySent = false
        view.visibility = View.VISIBLE
        switchingEpisode = false
        expectPlayWhenReady = null
        expectSeekMs = null

        // Extension renderers on, with decoder fallback.
        val renderers = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)

        // Seek back and forward steps are 10 s.
        val p = ExoPlayer.Builder(this, renderers).setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build().apply {
            // When a file carries several audio tracks, prefer the device language,
            // then English.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setPreferredAudioLanguages(java.util.Locale.getDefault().language, "eng", "en")
                .build()
            // Starts with no remote caption tracks; reloadWithSubtitles adds them.
            setMediaItem(mediaItem(emptyList()))
            // Set before the listener is attached, so the starting value is not reported as a
            // "state" event.
            playWhenReady = i.getBooleanExtra("playWhenReady", false)
            addListener(listener)
            prepare()
            val startMs = i.getLongExtra("startMs", 0L)
            // The listener is already attached and expectSeekMs is null, so this starting seek is
            // reported as a non-echo "seek".
            if (startMs > 0) seekTo(startMs)
        }
        view.player = p
        player = p
        // Removing first keeps a single tick loop when start runs again for a new intent.
        handler.removeCallbacks(ticker); handler.postDelayed(ticker, 1_000)
    }

    /** Media with externally supplied subtitle tracks attached. */
    private fun mediaItem(subs: List<org.json.JSONObject>): MediaItem {
        // Remote caption files join the player's own track list.
        val builder = MediaItem.Builder().setUri(url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(titleText).build())
        // The id carries the url; a url containing ".vtt" in any case is read as WebVTT, anything
        // else as SubRip.
        builder.setSubtitleConfigurations(subs.map {
            val u = it.optString("url")
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(u))
                .setId("online:$u")
                .setMimeType(if (u.contains(".vtt", true)) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(it.optString("lang")).setLabel(it.optString("label"))
                .build()
        })
        return builder.build()
    }

    /** Reloads the current media with remote caption tracks, keeping the position. */
    fun reloadWithSubtitles(subs: List<org.json.JSONObject>) {
        val p = player ?: return
        val at = p.currentPosition
        // Passing the position keeps the viewer's place; a replaced item needs prepare again
        // before it plays.
        p.setMediaItem(mediaItem(subs), at)
        p.prepare()
    }

    private fun emit(type: String, fill: org.json.JSONObject.() -> Unit) {
        val m = org.json.JSONObject().put("type", type).put("sid", sid)
        m.fill()
        // Ticks are left out of the log because one is sent every second. Every message carries
        // its type and the current sid.
        if (type != "tick") DevLog.log("player-$type", m.toString())
        MainActivity.emit(m.toString())
    }

    /** Shows the cover immediately, filling in the poster once it arrives. */
    private fun showCover(art: String?, title: String?) {
        // Bring it back if a previous stream left it hidden.
        cover.animate().cancel(); cover.alpha = 1f; cover.visibility = View.VISIBLE
        coverTitle.text = title ?: ""
        spinner.visibility = View.VISIBLE
        coverStatus.text = "Loading stream…"
        coverImage.setImageDrawable(null)
        // Only https posters are fetched; null, empty or other schemes leave the image empty.
        if (art.isNullOrEmpty() || !art.startsWith("https://")) return
        // Off the main thread; a poster that fails to load is simply not shown.
        Thread {
            try {
                val img = java.net.URL(art).openStream().use { BitmapFactory.decodeStream(it) }
                // Skipped once the Activity is finishing.
                runOnUiThread { if (!isFinishing) coverImage.setImageBitmap(img) }
            } catch (_: Exception) { }
        }.start()
    }

    /** Applies a command received from the page. */
    fun handle(cmd: org.json.JSONObject) {
        // Commands are ignored while no player exists.
        val p = player ?: return
        when (cmd.optString("cmd")) {
            "pause" -> {
                // Only watch for the echo if we are actually about to change state.
                // If it is already paused this command is a no-op and nothing will
                // fire, leaving a stale expectation that would swallow a later one.
                expectPlayWhenReady = if (p.playWhenReady) false else null
                p.pause()
            }
            "play" -> {
                // Play on an already playing player fires no callback, so nothing is armed then.
                expectPlayWhenReady = if (p.playWhenReady) null else true
                p.play()
            }
            "seek" -> {
                val ms = cmd.optLong("ms", 0L)
                // Armed before seekTo so the callback the seek triggers finds it set.
                expectSeekMs = ms
                // A seek can be superseded before it completes; do not leave the
                // expectation armed indefinitely or it may eat a real user seek later.
                handler.postDelayed({ if (expectSeekMs == ms) expectSeekMs = null }, 3_000)
                p.seekTo(ms)
            }
            "rate" -> p.setPlaybackSpeed(cmd.optDouble("r", 1.0).toFloat().coerceIn(0.8f, 1.25f))
            "stop" -> finish()
            "toast" -> controls.showToast(cmd.optString("text").take(120))
            "chat" -> {
                val who = cmd.optString("user")
                val text = cmd.optString("text")
                controls.onChat(who, text.take(500), cmd.optBoolean("self"))
            }
            "info" -> cmd.optJSONObject("info")?.let { controls.setInfo(it) }
            "ask-join" -> invitePrompt.ask("WATCH PARTY",
                "${cmd.optString("host")} switched to ${cmd.optString("title")}",
                "Join them?", "Join", "Stay here") { yes -> emit("join-answer") { put("yes", yes) } }
            "ask-sync" -> invitePrompt.ask("WATCH PARTY",
                "Sync with ${cmd.optString("host")}?",
                "${cmd.optString("host")} is at ${cmd.optString("at")}.",
                "Sync", "Keep watching") { yes -> emit("sync-answer") { put("yes", yes) } }
        }
    }

    private fun release() {
        // The listener is removed before release so releasing does not emit events.
        player?.let { it.removeListener(listener); it.release() }
        player = null
        view.player = null
    }

    private fun hideSystemBars() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /** Pauses playback when this Activity stops. */
    override fun onStop() {
        // The pause below is ours, so its callback is reported as an echo. Already paused, it fires
        // no callback, so nothing is armed that would swallow a later pause of the user's.
        expectPlayWhenReady = if (player?.playWhenReady == true) false else null
        // Armed just above so this pause is reported as an echo.
        player?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Stops both tickers and any pending seek-expectation timeouts.
        handler.removeCallbacksAndMessages(null)
        controls.release()
        release()
        // Only cleared if no newer instance has replaced it.
        if (current === this) current = null
        // Sent after release, still carrying the last stream's sid.
        emit("closed") { }
        super.onDestroy()
    }

    companion object {
        /** The live instance, so commands from the page can be applied to it. */
        @Volatile var current: PlayerActivity? = null
    }
}
