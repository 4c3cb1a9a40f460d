/*
 * Draws the app's logo mark on a Compose Canvas and pairs it with a two-colour text wordmark.
 * RyPosLogo works in a fixed 120-by-120 design space scaled to the requested size. It paints in
 * order: an optional dark rounded tile, a paper receipt, the letter strokes, then a gold bar
 * across the receipt top, so later shapes cover earlier ones. RyPosWordmark reuses the mark
 * without its tile, next to bold text.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* logo: dark tile, paper receipt with Ry + gold frame, shelf line */
private val Ink = Color(0xFF0B0A08)
private val Paper = Color(0xFFF2EDE1)
/**
 * Public, unlike the other colours, and used as the default colour of the "POS" text in
 * RyPosWordmark.
 */
val RyGold = Color(0xFFD6A93F)
private val GoldDeep = Color(0xFFB07D1E)
private val GoldShade = Color(0xFF7A5A18)

@Composable
fun RyPosLogo(size: Dp, withBackground: Boolean = true) {
    Canvas(modifier = Modifier.size(size)) {
        // Divides the shorter side by the 120-unit design size, so a 60px canvas gives s = 0.5. On
        // a non-square canvas the mark keeps its proportions and is anchored at the top-left.
        val s = this.size.minDimension / 120f
        withTransform({ scale(s, s, Offset.Zero) }) {
            if (withBackground) {
                drawRoundRect(Ink, Offset.Zero, Size(120f, 120f), CornerRadius(26f, 26f))
            }
            // receipt
            val receipt = Path().apply {
                moveTo(34f, 32f); lineTo(86f, 32f); lineTo(86f, 92f)
                // Eight steps of 6.5 run left from x = 86 to 34, alternating y between 98 and 92
                // to make a torn edge. The last step (k = 7) lands on (34, 92), so close() runs
                // straight up to the start.
                repeat(8) { k -> lineTo(86f - (k + 1) * 6.5f, if (k % 2 == 0) 98f else 92f) }
                close()
            }
            drawPath(receipt, Paper)
            // Ry
            val r = Path().apply {
                moveTo(49.25f, 83.5f); lineTo(49.25f, 40f); lineTo(61.75f, 40f)
                lineTo(68.75f, 47f); lineTo(68.75f, 52.5f); lineTo(61.75f, 59.5f); lineTo(49.25f, 59.5f)
            }
            // A miter join with limit 10 keeps the letter's corners sharp instead of bevelled.
            drawPath(r, Ink, style = Stroke(width = 7f, join = StrokeJoin.Miter, miter = 10f))
            val leg = Path().apply { moveTo(60.25f, 56.5f); lineTo(70.75f, 83.5f) }
            drawPath(leg, GoldDeep, style = Stroke(width = 7f))
            // frame
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFFF6DC8E), RyGold, Color(0xFF9C7020)), 24f, 37f),
                topLeft = Offset(22f, 24f), size = Size(76f, 13f),
                cornerRadius = CornerRadius(6.5f, 6.5f),
            )
            // Drawn after the gradient frame so this thin shade strip (y 30 to 33) sits on top,
            // inside the 24 to 37 band that the gradient's start and end match.
            drawRoundRect(
                color = GoldShade,
                topLeft = Offset(30f, 30f), size = Size(60f, 3f),
                cornerRadius = CornerRadius(1.5f, 1.5f),
            )
        }
    }
}

@Composable
fun RyPosWordmark(size: Dp = 40.dp, fontSize: TextUnit = 28.sp,
                  ryColor: Color = Paper, posColor: Color = RyGold) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tile is dropped so the mark sits directly on whatever surface is behind the row.
        RyPosLogo(size, withBackground = false)
        Spacer(Modifier.width(10.dp))
        Text(buildAnnotatedString {
            withStyle(SpanStyle(color = ryColor)) { append("Ry") }
            withStyle(SpanStyle(color = posColor)) { append("POS") }
        }, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}
