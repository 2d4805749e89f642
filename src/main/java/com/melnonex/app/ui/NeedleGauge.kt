/*
 * Draws a tuning meter whose needle shows how many cents the pitch is off. NeedleGauge animates
 * the incoming offset with a bouncy spring, then paints the background arc, ticks, green in-tune
 * band, needle and pivot in that order, so later layers cover earlier ones. Every helper shares
 * one pivot (cx, cy) and radius, and centsToAngle maps ±50 cents to 45° either side of straight
 * up.
 */
package com.melnonex.app.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.melnonex.app.ui.theme.CloseYellow
import com.melnonex.app.ui.theme.FarRed
import com.melnonex.app.ui.theme.GaugeBackground
import com.melnonex.app.ui.theme.InTuneGreen
import com.melnonex.app.ui.theme.NeedleColor
import com.melnonex.app.ui.theme.TickColor
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun NeedleGauge(
    centsOffset: Float,  // -50 to +50
    modifier: Modifier = Modifier
) {
    // The needle follows this animated value rather than centsOffset, so a new reading makes it
    // travel from its current position and overshoot before settling.
    val animatedCentsOffset = animateFloatAsState(
        targetValue = centsOffset,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "needle"
    )

    Canvas(modifier = modifier
        .fillMaxWidth()
        .aspectRatio(1.1f)
    ) {
        val cx = size.width / 2f
        // The pivot sits near the bottom because only the upper part of the circle is used. At a
        // width of 1000, the height is about 909, cy is about 864 and the radius is 480, so the
        // arc's top reaches about 384.
        val cy = size.height * 0.95f
        val radius = size.width * 0.48f

        // Gauge arc background
        drawGaugeArc(cx, cy, radius)

        // Tick marks
        drawTicks(cx, cy, radius)

        // Center indicator (green zone)
        drawCenterIndicator(cx, cy, radius)

        // Needle
        drawNeedle(cx, cy, radius, animatedCentsOffset.value)

        // Needle pivot dot
        drawCircle(
            color = Color.DarkGray,
            radius = size.width * 0.03f,
            center = Offset(cx, cy)
        )
        drawCircle(
            color = NeedleColor,
            radius = size.width * 0.02f,
            center = Offset(cx, cy)
        )
    }
}

private fun DrawScope.drawGaugeArc(cx: Float, cy: Float, r: Float) {
    val startAngle = 220f   // degrees, measured clockwise from the positive x-axis
    val sweepAngle = 100f   // 220° to 320°, symmetric about straight up (270°)
    val strokeWidth = size.width * 0.015f

    // The arc ends 5° past the outermost ticks at ±45°, leaving a short tail beyond ±50 cents.
    drawArc(
        color = GaugeBackground,
        startAngle = startAngle,
        sweepAngle = sweepAngle,
        useCenter = false,
        topLeft = Offset(cx - r, cy - r),
        size = Size(r * 2, r * 2),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    )
}

private fun DrawScope.drawTicks(cx: Float, cy: Float, r: Float) {
    // Steps every 5 cents, giving 21 ticks. The ticks at -50, -25, 0, 25 and 50 are longer and
    // thicker, and the 0 tick is green. Each tick runs inward from the arc radius.
    for (cents in -50..50 step 5) {
        val angle = centsToAngle(cents.toFloat())
        val isMajor = cents % 25 == 0
        val tickLength = size.width * (if (isMajor) 0.05f else 0.025f)
        val strokeW = if (isMajor) 3f else 1.5f
        val tickStart = r - tickLength
        val tickEnd = r

        // Screen y grows downward, so the negative angles from centsToAngle place points above the
        // pivot. For example, 0 cents gives -π/2, so the point lands straight above the pivot at
        // cy minus the radius.
        val startX = cx + tickStart * cos(angle)
        val startY = cy + tickStart * sin(angle)
        val endX = cx + tickEnd * cos(angle)
        val endY = cy + tickEnd * sin(angle)

        drawLine(
            color = if (cents == 0) InTuneGreen else TickColor,
            start = Offset(startX, startY),
            end = Offset(endX, endY),
            strokeWidth = strokeW
        )
    }
}

private fun DrawScope.drawCenterIndicator(cx: Float, cy: Float, r: Float) {
    // innerRadius is 1.05 r, so the band sits just outside the main arc; 2.1 r is its diameter.
    val innerRadius = r * 1.05f
    val strokeWidth = size.width * 0.008f

    // Spans -5..+5 cents (±4.5° around straight up)
    drawArc(
        color = InTuneGreen.copy(alpha = 0.5f),
        startAngle = 265.5f,
        sweepAngle = 9f,
        useCenter = false,
        topLeft = Offset(cx - innerRadius, cy - innerRadius),
        size = Size(r * 2.1f, r * 2.1f),
        style = Stroke(width = strokeWidth * 4f, cap = StrokeCap.Round)
    )
}

private fun DrawScope.drawNeedle(cx: Float, cy: Float, r: Float, cents: Float) {
    val angle = centsToAngle(cents)
    // A tip at 0.9 r ends short of the minor ticks, which start near 0.95 r because 0.025 of the
    // width is about 0.052 r.
    val needleLength = r * 0.90f
    val tipX = cx + needleLength * cos(angle)
    val tipY = cy + needleLength * sin(angle)

    val magnitude = abs(cents)
    // Uses the animated value, so the colour changes while the needle moves. The pivot draws the
    // theme's NeedleColor instead.
    val needleColor = when {
        // Below 5 cents the needle is green, from 5 up to 15 it is yellow, and from 15 on it is
        // red; 12.4 cents, for example, gives yellow.
        magnitude < 5 -> InTuneGreen
        magnitude < 15 -> CloseYellow
        else -> FarRed
    }

    // Shadow
    drawLine(
        color = Color.Black.copy(alpha = 0.3f),
        start = Offset(cx + 2f, cy + 2f),
        end = Offset(tipX + 2f, tipY + 2f),
        strokeWidth = size.width * 0.008f,
        cap = StrokeCap.Round
    )
    // Needle
    drawLine(
        color = needleColor,
        start = Offset(cx, cy),
        end = Offset(tipX, tipY),
        strokeWidth = size.width * 0.006f,
        cap = StrokeCap.Round
    )
}

// Convert cents to angle in radians
// 0 cents = pointing up (-PI/2)
// -50 cents = 45° left of up
// +50 cents = 45° right of up
private fun centsToAngle(cents: Float): Float {
    // The mapping is linear: 25 cents gives 25/50·45 − 90 = −67.5°, which is about −1.178 rad.
    // Values beyond ±50 are not clamped, so the needle can swing past the arc ends.
    return ((cents / 50f * 45f - 90f) * Math.PI / 180.0).toFloat()
}
