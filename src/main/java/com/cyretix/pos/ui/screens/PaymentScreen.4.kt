package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Centered
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton

// Paid view: shows the change, the points earned and the print and done actions.
@Composable private fun PaidView(order: Order, onPrint: () -> Unit, onDone: () -> Unit) {
    Centered {
        Column(
            Modifier.background(C.surface).padding(32.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(72.dp), tint = C.green)
            Spacer(Modifier.height(10.dp))
            Text("Lunas", style = MaterialTheme.typography.headlineMedium)
            Text("#${order.number} · ${Money.rp(order.total)}", color = C.muted)
            Spacer(Modifier.height(24.dp))
            Text("Kembalian", color = C.muted)
            Text(Money.rp(order.change), fontSize = 54.sp, fontWeight = FontWeight.Bold, color = C.green)
            // The points line is hidden when nothing was earned, so a zero or negative value never
            // shows as "+0 poin".
            if (order.pointsEarned > 0)
                Text("+${order.pointsEarned} poin untuk ${order.customerName}", color = C.blue, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                GhostButton("Cetak struk", icon = Icons.Filled.Print, onClick = onPrint)
                PrimaryButton("Selesai", Modifier.width(180.dp), color = C.payGreen, onClick = onDone)
            }
        }
    }
}

/**
 * Tender option tile. The caller's modifier comes first and the fixed 76.dp height is added after
 * it, so every tile in a row gets the same height. The label colour comes from the caller and
 * stays the same in both states.
 */
@Composable private fun TenderBtn(
    modifier: Modifier, active: Boolean, label: String, sub: String, color: Color, onClick: () -> Unit,
) {
    // When active, the fill and the 1.5.dp border are both C.ink. When inactive, there is no
    // border at all.
    Surface(
        onClick = onClick, modifier = modifier.height(76.dp), shape = RoundedCornerShape(10.dp),
        color = if (active) C.ink else C.surface,
        border = if (active) androidx.compose.foundation.BorderStroke(1.5.dp, C.ink) else null,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Center) {
            Text(label, color = color, fontWeight = FontWeight.Bold)
            // The sub line switches to C.muted2 when active because the tile fill changes from
            // C.surface to C.ink.
            Text(sub, fontSize = 11.sp, color = if (active) C.muted2 else C.muted)
        }
    }
}
