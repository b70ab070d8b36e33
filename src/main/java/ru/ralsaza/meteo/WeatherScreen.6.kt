package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A new formatter is built on every call, and no time zone is set, so the text is read in the
 * device's default zone. Any parse failure gives null. Text after the seconds field is ignored.
 */
private fun parseIsoLocal(iso: String): Long? =
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)?.time }.getOrNull()

/**
 * Locale.ROOT always gives a dot as the decimal separator, e.g. (755.456, 2) gives "755.46".
 */
private fun fmtVal(v: Double, decimals: Int): String =
    "%.${decimals}f".format(Locale.ROOT, v)

@Composable
fun GraphDialog(
    onDismiss: () -> Unit,
    title: String,
    icon: String,
    unit: String,
    topic: String,
    decimals: Int,
) {
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()
        val raw = data[topic]

        // The log is parsed again only when the raw value for this topic changes.
        val entries = remember(raw) { parseGraphLog(raw) }
        val now = rememberNow()
        val lastPoint = entries.lastOrNull()
        val lastTs = lastPoint?.let { parseIsoLocal(it.time) }
        // The data is stale when there are no entries, the last time can't be parsed, or the last
        // point is more than 3,600,000 ms (one hour) older than now. A last point in the future
        // gives a negative gap, so it does not count as stale.
        val stale = entries.isEmpty() || lastTs == null
                || (now - lastTs) > 3_600_000L
        // Плавное появление/исчезновение диалога.
        val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f),
        ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .bizzCard()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(icon, fontSize = 32.sp)
            Text(
                title,
                style = TextStyle(
                    color = Color(0xFFFFCC80),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp,
                ),
                modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
            )

            if (stale) {
                // Срок актуальности: данные старше 1 часа или отсутствуют.
                Text(
                    "\uD83D\uDEAB НЕТ ДАННЫХ",
                    style = TextStyle(
                        color = Color(0xFFFF5252),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    ),
                )
                Text(
                    "старше 1 часа",
                    style = TextStyle(color = Color(0xFF8CAAC8), fontSize = 12.sp),
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                val first = entries.first()
                // When the data is not stale, entries is non-empty and lastPoint is non-null. The
                // "+" flag always prints a sign, e.g. +1.25 or -0.40.
                val change = lastPoint!!.value - first.value
                val changeStr = "%+.${decimals}f".format(Locale.ROOT, change)

                // Текущее значение
                Text(
                    "${fmtVal(lastPoint.value, decimals)} $unit",
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                    ),
                )
                // Диапазон 24 часа
                Text(
                    "24H: ${fmtVal(entries.minOf { it.value }, decimals)}" +
                        "–${fmtVal(entries.maxOf { it.value }, decimals)}  •  Δ$changeStr",
                    style = TextStyle(color = Color(0xFF8CAAC8), fontSize = 12.sp),
                    modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
                )

                LineChart(list = entries, modifier = Modifier.fillMaxWidth().height(200.dp))

                // Подписи времени первой и последней точки
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text(
                        fmtTime(first.time),
                        style = TextStyle(color = Color(0xFF7E7E7E), fontSize = 10.sp),
                    )
                    // The weighted spacer pushes the last time label to the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        fmtTime(lastPoint.time),
                        style = TextStyle(color = Color(0xFF7E7E7E), fontSize = 10.sp),
                    )
                }
            }

            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A6A)),
                modifier = Modifier.padding(top = 18.dp),
            ) { Text("ЗАКРЫТЬ") }
        }
        }
    }
}

@Composable
fun PressureGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ДАВЛЕНИЯ", "📈", "мм", "/Meteo/bmpp/graf", decimals = 2)

@Composable
fun TemperatureGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ТЕМПЕРАТУРЫ", "🌡", "°C", "/Meteo/dsw1/graf", decimals = 1)

@Composable
fun GoraGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ТЕМПЕРАТУРЫ ГОРЫ", "⛰", "°C", "/2001/t.out2/graf", decimals = 1)

/** Линейный график без осей: линия, заливка, сетка и последняя точка. */
@Composable
private fun LineChart(list: List<GraphPoint>, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Returning early keeps minOf/maxOf from throwing on an empty list.
        if (list.isEmpty()) return@Canvas
        val min = list.minOf { it.value }
        val max = list.maxOf { it.value }
        // A spread of 0.01 or less falls back to 1.0 so the division can't be by zero. A flat
        // series then lies on the bottom padding line.
        val range = if (max - min > 0.01) (max - min) else 1.0
        val topPad = 8.dp.toPx()
        val botPad = 8.dp.toPx()
        val drawH = size.height - topPad - botPad
        // A single point is centred. Otherwise points span the full width, e.g. with 5 points x is
        // 0, w/4, w/2, 3w/4 and w.
        fun xOf(i: Int) = if (list.size <= 1) size.width / 2f
        else size.width * (i.toFloat() / (list.size - 1))
        // The y axis is inverted: min maps to height - botPad and max maps to topPad.
        fun yOf(v: Double) = (size.height - botPad) - (((v - min) / range) * drawH).toFloat()

        // Лёгкая сетка (тусклые линии без лейблов)
        for (i in 0 until 5) {
            // Five lines at 0, 1/4, 1/2, 3/4 and 1 of the drawing height, from the top padding to
            // the bottom padding.
            val y = topPad + (drawH * i / 4f)
            drawLine(
                color = Color(0x33FFFFFF), start = Offset(0f, y),
                end = Offset(size.width, y), strokeWidth = 1f,
            )
        }

        // Линия по точкам
        val linePath = Path()
        list.forEachIndexed { idx, p ->
            val x = xOf(idx); val y = yOf(p.value)
            if (idx == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
        }
        // Заливка под линией
        val fillPath = Path().apply {
            // The fill starts on the baseline under the first point, follows the line, then drops
            // back to the baseline under the last point.
            moveTo(xOf(0), size.height - botPad)
            list.forEachIndexed { idx, p -> lineTo(xOf(idx), yOf(p.value)) }
            lineTo(xOf(list.size - 1), size.height - botPad)
            close()
        }
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0x6600E5FF), Color(0x0000E5FF)),
                startY = topPad, endY = size.height - botPad,
            ),
        )
        // The line is drawn after the fill so it stays on top.
        drawPath(
            path = linePath, color = Color(0xFF00E5FF),
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
        )
        // Только последняя точка — зелёный кружок
        drawCircle(
            color = Color(0xFF00FF00), radius = 5.dp.toPx(),
            center = Offset(xOf(list.size - 1), yOf(list.last().value)),
        )
    }
}

// ╔══════════════════════════════════════════════════════════════════╗
// ║  ОБЩИЕ УТИЛИТЫ                                                 ║
// ╚══════════════════════════════════════════════════════════════════╝

private fun formatTemp1(raw: String?): String {
    // null gives "--". A comma is accepted as the decimal separator, e.g. "21,47" gives "21.5".
    // Text that is not a number comes back trimmed but otherwise unchanged.
    val s = raw?.trim() ?: return "--"
    val v = s.replace(',', '.').toDoubleOrNull()
    return if (v != null) "%.1f".format(java.util.Locale.ROOT, v) else s
}

/** Убрать префикс вида "Time: " из начала строки. */
private fun stripTimePrefix(raw: String): String =
    Regex("""^\s*[Tt]ime:\s*""").replaceFirst(raw, "").trim()

/** Время вида HH:MM → минуты от полуночи. */
private fun parseHm(raw: String?): Int? {
    // find() takes the first H:MM anywhere in the string. Hours are not range-checked, e.g. "Time:
    // 07:45" gives 465 and "25:70" gives 1570.
    val m = Regex("""(\d{1,2}):(\d{2})""").find(stripTimePrefix(raw.orEmpty())) ?: return null
    val h = m.groupValues[1].toIntOrNull() ?: return null
    val min = m.groupValues[2].toIntOrNull() ?: return null
    return h * 60 + min
}
