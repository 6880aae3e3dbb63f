package xyz.calrorix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope

// Each device is (id, label, sub).
@Composable
internal fun InviteDialogContent(
    first: FocusRequester,
    info: AppInfo,
    devices: MutableState<List<Triple<String, String, String>>>,
    sent: MutableState<Set<String>>,
    scope: CoroutineScope,
    model: AppModel,
) {
    Text("Invite", color = C.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
    Text("They get a pop-up to join. You control playback.",
        modifier = Modifier.padding(top = 4.dp), color = C.muted, fontSize = 17.sp)
    Spacer(Modifier.height(20.dp))
    // The invite-all row and one row per device appear only when there are devices; otherwise the
    // section and its trailing gap are skipped.
    if (devices.value.isNotEmpty()) {
        // Shown as done once the sent set holds at least as many ids as there are devices. The
        // click asks the engine to invite them all and, once it has, marks every listed id. The
        // subtitle reads "1 screen" or "3 screens".
        InviteRow(
            name = "Invite all my profiles",
            sub = "${devices.value.size} ${if (devices.value.size == 1) "screen" else "screens"} on your account",
            done = sent.value.size >= devices.value.size,
            everyone = true,
            modifier = Modifier.focusRequester(first),
            onClick = InviteAllClick(scope, devices, sent),
        )
        devices.value.forEach { (id, label, sub) ->
            Spacer(Modifier.height(8.dp))
            // Marked done by this device's own id being in the sent set once its invite went
            // through; the set keeps repeat sends to one id from adding duplicates.
            InviteRow(
                name = label,
                sub = sub,
                done = id in sent.value,
                everyone = false,
                onClick = InviteDeviceClick(scope, id, sent),
            )
        }
        Spacer(Modifier.height(18.dp))
    }
    if (info.roomCode.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.paper)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("PARTY CODE", color = C.muted, fontSize = 13.sp, letterSpacing = 2.sp)
                Text(info.roomCode, color = C.ink, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
            }
            Text("Anyone with Calrorix TV can join with this code",
                modifier = Modifier.width(220.dp), color = C.muted, fontSize = 15.sp)
        }
        Spacer(Modifier.height(18.dp))
    }
    // Done takes the first focus only when there are no devices; otherwise the invite-all row
    // holds that focus.
    PillButton(
        text = "Done",
        onClick = { model.dialog = null },
        modifier = Modifier.then(if (devices.value.isEmpty()) Modifier.focusRequester(first) else Modifier),
    )
}
