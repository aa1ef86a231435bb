package ae.mimeren.ivi.ui.components

import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.Cyan
import ae.mimeren.ivi.ui.theme.monoValue
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A radial cellular-signal indicator. A 260° arc is filled in proportion to the signal level
 * (0–4), the active span painted with a sweep-gradient that picks up the [HealthState] tint of
 * the current reading, and five tick dots mark the steps. Dbm and the network type sit centred
 * inside the arc.
 */
@Composable
fun SignalGauge(
    level: Int,
    dbm: Int?,
    networkType: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 132.dp,
) {
    // Anything below -1 maps to -1 (no reading) and anything above 4 maps to 4, so the later maths
    // only ever sees -1..4.
    val clamped = level.coerceIn(-1, 4)
    // Level 3 gives 0.75, a 195° active arc; -1 and 0 both give an empty arc.
    val fraction = if (clamped < 0) 0f else clamped / 4f
    // Only the arc animates; the tint and tick dots switch at once, so for up to 700 ms they can
    // be ahead of the arc.
    val swept by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tween(durationMillis = 700),
        label = "gaugeSweep",
    )
    // -1 and 0 are Bad, 1–2 Warn, 3–4 Ok.
    val tint = when {
        clamped <= 0 -> HealthState.Bad
        clamped <= 2 -> HealthState.Warn
        else -> HealthState.Ok
    }.color()
    val trackColor = Dolphin.colors.surface3

    Box(modifier = modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(diameter)) {
            // Half the stroke is inset on each side so the round-capped track stays inside the
            // canvas.
            val stroke = size.minDimension * 0.085f
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // the always-visible background track spanning the full 260° sweep
            drawArc(
                color = trackColor,
                startAngle = START,
                sweepAngle = SWEEP,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // the active reading, painted with a sweep gradient in the state tint
            if (swept > 0f) {
                // The gradient runs around the full circle from the canvas centre, so a point's
                // colour depends on its angle, not on how far the arc has swept.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(tint.copy(alpha = 0.55f), tint, Cyan),
                    ),
                    startAngle = START,
                    sweepAngle = SWEEP * swept,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            // five small segment ticks marking the 0–4 steps along the arc
            val radius = arcSize.minDimension / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            for (i in 0..4) {
                // Ticks fall at 140°, 205°, 270°, 335° and 400° (40°), measured clockwise like
                // drawArc.
                val angle = Math.toRadians((START + SWEEP * (i / 4f)).toDouble())
                // This puts the dots just beyond the track's outer edge, which lies at radius +
                // stroke/2.
                val tickRadius = radius + stroke * 0.95f
                val dot = stroke * 0.14f
                // Level 0 lights only the first dot even though the arc is empty; -1 lights none.
                drawCircle(
                    color = if (i <= clamped && clamped >= 0) tint else trackColor,
                    radius = dot,
                    center = Offset(
                        c.x + (tickRadius * kotlin.math.cos(angle)).toFloat(),
                        c.y + (tickRadius * kotlin.math.sin(angle)).toFloat(),
                    ),
                )
            }
        }

        // centre plate — the concrete numbers inside the arc
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = dbm?.toString() ?: "--",
                color = Dolphin.colors.textPrimary,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = if (dbm != null) "dBm" else "no signal",
                color = Dolphin.colors.textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = networkType,
                color = tint,
                style = monoValue,
            )
        }
    }
}

/** The arc's start angle (degrees) — bottom-left so the opening faces down. */
private const val START = 140f

/** The total sweep (degrees) of the arc track. */
private const val SWEEP = 260f
