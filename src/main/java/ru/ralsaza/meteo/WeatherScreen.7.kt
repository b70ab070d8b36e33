package ru.ralsaza.meteo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Возвращает текущее время, которое обновляется каждые 30 секунд.
 */
@Composable
internal fun rememberNow(): Long {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once per entry into composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); now = System.currentTimeMillis() }
    }
    return now
}

/**
 * Определяет, являются ли данные устаревшими (старше 15 минут).
 * Если время не удалось разобрать, данные тоже считаются устаревшими.
 */
internal fun isStale(dateRaw: String?, timeRaw: String?, now: Long): Boolean {
    val minutes = staleMinutes(dateRaw, timeRaw, now)
    // Only more than 15 whole minutes counts as stale. A dated timestamp in the future gives a
    // negative count and stays fresh.
    return minutes == null || minutes > 15L
}

private fun staleMinutes(dateRaw: String?, timeRaw: String?, now: Long): Long? {
    val timePart = stripTimePrefix(timeRaw.orEmpty())
    val hm = Regex("""(\d{1,2}):(\d{2})""").find(timePart)
    // Only the first H:MM match is used. Without one the age is unknown and null is returned.
    val h = hm?.groupValues?.get(1)?.toIntOrNull() ?: return null
    val m  = hm.groupValues?.get(2)?.toIntOrNull() ?: return null
    val cal = java.util.Calendar.getInstance()

    // Попытка разобрать дату из dateRaw (ожидаем формат с двоеточиями: день:месяц:год).
    val dm2 = Regex("""(\d{2}):(\d{2}):(\d{4})""").find(dateRaw.orEmpty().trim())
    if (dm2 != null) {
        val day   = dm2.groupValues[1].toInt()
        // Calendar months are zero-based, so "07" becomes 6.
        val month = dm2.groupValues[2].toInt() - 1
        val year  = dm2.groupValues[3].toInt()
        cal.set(year, month, day, h, m, 0)
    } else {
        // Дата не задана (или неизвестный формат) — используем сегодняшнюю
        cal.set(java.util.Calendar.HOUR_OF_DAY, h)
        cal.set(java.util.Calendar.MINUTE, m)
        cal.set(java.util.Calendar.SECOND, 0)
    }
    // Set separately because cal.set(year, month, day, h, m, 0) keeps the current milliseconds.
    cal.set(java.util.Calendar.MILLISECOND, 0)
    var ts = cal.timeInMillis

    // Если дата не была задана и ts в будущем (более чем на минуту) — вчерашняя запись
    if (dm2 == null && ts - now > 60_000L) ts -= 24 * 60 * 60_000L

    // Integer division truncates, so 15 min 59 s yields 15 and still counts as fresh. Example
    // without a date: at 00:05 a record stamped 23:58 maps to today 23:58, is shifted back one
    // day, and gives 7.
    return (now - ts) / 60_000L
}

/** Предупреждение при отсутствии связи с устройством. */
// Красный текст при отсутствии связи с устройством.
@Composable
internal fun NoConnectionWarning() {
    Text(
        text = "Нет связи с устройством!",
        fontSize = 14.sp,
        color = Color(0xFFFF5252),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/** Разделитель из звёздочек. */
// Разделитель из звёздочек (одна строка).
@Composable
internal fun Separator(color: Color) {
    // One line with Clip cuts the asterisks to the available width instead of wrapping them.
    Text(
        "***************************************************",
        fontSize = 9.sp,
        lineHeight = 11.sp,
        color = color,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Clip
    )
}

/**
 * Строка данных: левый и правый текст, разделённые зелёным "//".
 * High-contrast белый текст, жирный шрифт.
 */
@Composable
internal fun DataRow(
    leftText: String,
    rightText: String
) {
    Text(
        buildAnnotatedString {
            append(leftText)
            append("  ")
            withStyle(SpanStyle(color = Color(0xFF00FF00))) { append("//") }
            append("  ")
            append(rightText)
        },
        fontSize = 15.sp,
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
