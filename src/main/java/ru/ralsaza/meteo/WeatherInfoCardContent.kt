/*
 * Renders the readings block of a weather card from a map of string values keyed by topic path. It
 * shows the current pressure and its night reference. When both parse as numbers, it adds a
 * coloured trend line for their difference. When the current value parses, it adds a 15-segment
 * pressure bar, and it always ends with a tap hint.
 */
package ru.ralsaza.meteo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlin.math.roundToInt

// ─── Блок «Показания» ─────────────────────────────────────────────────────────
@Composable
fun ColumnScope.WeatherInfoCardContent(data: State<Map<String, String>>) {
    DataRow("Давл.: ${weatherValue(data, "/Meteo/bmpp")}mm", "Ночь: ${weatherValue(data, "/ralsaza/davlnoch")}mm")

    // Commas are accepted as decimal separators. A missing or unparsable value becomes null and
    // suppresses the sections below that need it.
    val currentBmp  = data.value["/Meteo/bmpp"]?.trim()?.replace(',', '.')?.toDoubleOrNull()
    val nightRef    = data.value["/ralsaza/davlnoch"]?.trim()?.replace(',', '.')?.toDoubleOrNull()
    if (currentBmp != null && nightRef != null) {
        val diff = currentBmp - nightRef
        val green = Color(0xFF00FF00); val red = Color(0xFFFF5252)
        // The thresholds are strict, so 745.5 against 743.0 gives a diff of 2.5 and the single
        // green up arrow. A diff of exactly 0.0 falls through to the neutral branch.
        val (dArrow, dLabel, dColor) = when {
            diff >  3.0 -> Triple("⇈", "Растёт",            green)
            diff >  1.0 -> Triple("↑", "Растёт",             green)
            diff >  0.0 -> Triple("↗", "Растёт",             green)
            diff < -3.0 -> Triple("⇊", "Падает",             red)
            diff < -1.0 -> Triple("↓", "Падает",             red)
            diff <  0.0 -> Triple("↘", "Падает",             red)
            else        -> Triple("↔", "Без изменений",      Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text     = buildAnnotatedString {
                withStyle(SpanStyle(color = Color(0xFFB9C6D4))) { append("От ночного: ") }
                withStyle(SpanStyle(color = dColor, fontWeight = FontWeight.Bold)) {
                    // Locale.ROOT keeps a dot as the decimal separator, so 2.5 prints as 2.50.
                    append("$dArrow $dLabel ${"%.2f".format(Locale.ROOT, diff)}mm")
                }
            },
            fontSize = 15.sp
        )
    }

    if (currentBmp != null) {
        // Шкала давления 720…760 мм на 15 делений
        val frac    = ((currentBmp - 720.0) / (760.0 - 720.0)).coerceIn(0.0, 1.0)
        // For example, 745.5 gives frac 0.6375, and times 15 that is 9.5625, which rounds to 10
        // filled and 5 empty segments. Readings outside 720 to 760 clamp to an empty or full bar.
        val filled  = (frac * 15).roundToInt().coerceIn(0, 15)
        Spacer(Modifier.height(8.dp))
        Text(
            text          = "▰".repeat(filled) + "▱".repeat(15 - filled),
            color         = Color(0xFF00E5FF),
            fontSize      = 16.sp,
            letterSpacing = 1.sp
        )
    }

    Spacer(Modifier.height(8.dp))
    Text("📈 Нажмите для графика", color = Color(0xFF7FA8C9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
