/*
 * Shows attendance for a chosen period. The range picker sets from and to, and these key the
 * work-time query. A separate query lists active users, each paired with whether openClock finds
 * an open record for them. Each staff row launches toggleAttendance, the recap groups records by
 * user name, and each record row can be deleted through DeleteWorkTimeAction. Minutes and pay for
 * every record are computed against the same now captured in this composition.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch

/** Absensi: jam kerja dan gaji per staf dalam satu periode, absen masuk/keluar, hapus catatan. */
@Composable
fun AttendanceSection() {
    val scope = rememberCoroutineScope()
    var range by remember { mutableStateOf(Range.TODAY) }
    // Start and end values reported by the picker, passed to range.bounds together with the chosen
    // range. Both are zero until the picker supplies them.
    var custom by remember { mutableStateOf(0L to 0L) }
    // Read again on every composition. Minutes and pay for records without a clock-out are
    // measured up to this instant, so they only advance when the screen recomposes.
    val now = System.currentTimeMillis()
    val (from, to) = range.bounds(now, custom.first, custom.second)
    val times by load(from, to) { App.repo.workTimes(from, to) }
    // Has no keys besides App.tick, so the in/out status refreshes only when the tick changes.
    // Each user costs one extra openClock query.
    val staff by load { App.repo.users(includeInactive = false).map { it to (App.repo.openClock(it.id) != null) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Absensi", "${Fmt.shortDate(from)} – ${Fmt.shortDate(to)}")
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The picker reports the range and both custom bounds at once, and both assignments
            // feed the next range.bounds call.
            RangePicker(range) { r, a, b -> range = r; custom = a to b }
            SectionLabel("Absen sekarang")
            Panel {
                // Shows no rows while staff is still loading or if its query failed.
                staff.orEmpty().forEach { (u, inNow) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(u.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(if (inNow) "Sedang bekerja" else "Tidak bekerja", color = if (inNow) C.green else C.muted)
                        // The coroutine is launched from the composition scope, and
                        // toggleAttendance also receives that same scope.
                        GhostButton(if (inNow) "Absen keluar" else "Absen masuk") { scope.launch { toggleAttendance(scope, u) } }
                    }
                }
            }
            val list = times.orEmpty()
            SectionLabel("Rekap per staf")
            Panel {
                // This text appears both while times is loading and when the period has no
                // records, because an unloaded list is treated as empty.
                if (list.isEmpty()) Text("Belum ada absensi", color = C.faint)
                // Groups by display name, not by user id, so two staff with the same name are
                // summed together. Example: records of 90 and 30 minutes give one line totalling
                // 120 minutes, paired with the sum of both pays.
                list.groupBy { it.userName }.forEach { (name, ws) ->
                    KV("$name · ${Fmt.duration(ws.sumOf { it.minutes(now) })}", Money.rp(ws.sumOf { it.pay(now) }), bold = true)
                }
            }
            SectionLabel("Catatan jam kerja")
            Panel {
                list.forEach { w ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(w.userName, Modifier.weight(1f))
                        // Records with a null clockOut show an ellipsis instead of an end time.
                        Text("${Fmt.dateTime(w.clockIn)} – ${w.clockOut?.let { Fmt.time(it) } ?: "…"}", color = C.muted)
                        Text(Fmt.duration(w.minutes(now)))
                        Text(Money.rp(w.pay(now)), fontWeight = FontWeight.SemiBold)
                        // The action is remembered per record, so the click handler stays the same
                        // instance across recompositions.
                        IconButton(remember(w) { DeleteWorkTimeAction(scope, w) }) { Icon(Icons.Filled.Delete, "Hapus", tint = C.red) }
                    }
                }
            }
        }
    }
}
