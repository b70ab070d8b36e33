package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray

/**
 * Title colour shared by all four station dialogs.
 */
private val BrandGreen = Color(0xFF21C55D)

@Composable
fun ApatityDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Collected inside the dialog, so every change to MqttManager.data recomposes the rows
        // while the dialog is open.
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        // The state starts hidden and targets visible, so the enter animation runs once when the
        // dialog opens. remember keeps it across recompositions, so MQTT updates don't restart the
        // animation.
        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AppText("Apatity", BrandGreen, 20)
                    // With spacedBy(8.dp) on both sides of the 8 dp spacer, the title is separated
                    // from the first row by 24 dp.
                    Spacer(Modifier.height(8.dp))
                    ApatityRow("Temperature", "${v("apatity_temperature")} °C")
                    ApatityRow("Humidity", "${v("apatity_humidity")} %")
                    ApatityRow("Pressure", "${v("apatity_pressure")} hPa")
                    ApatityRow("Wind", "${v("apatity_wc")} m/s")
                    ApatityRow("Gust", "${v("apatity_wg")} m/s")
                    ApatityRow("Weather", v("apatity_weather"))
                    ApatityRow("Cloudiness", "${v("apatity_cloudiness")}")
                    ApatityRow("Precipitation", "${v("apatity_precipitation")} mm")
                    ApatityRow("Wind direction", "${v("apatity_wd")}")
                }
            }
        }
    }
}

@Composable
fun MurmanskDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        // The state starts hidden and targets visible, so the enter animation plays once. remember
        // keeps it from restarting on data updates.
        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AppText("Murmansk", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    ApatityRow("Temperature", "${v("murmansk_temperature")} °C")
                    ApatityRow("Humidity", "${v("murmansk_humidity")} %")
                    ApatityRow("Pressure", "${v("murmansk_pressure")} hPa")
                    ApatityRow("Weather", v("murmansk_weather"))
                    ApatityRow("Wind", "${v("murmansk_wx")} m/s")
                    ApatityRow("Wind direction", "${v("murmansk_wd")}")
                }
            }
        }
    }
}

@Composable
fun Murmansk2Dialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        // The state starts hidden and targets visible, so the enter animation plays once. remember
        // keeps it from restarting on data updates.
        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AppText("Murmansk 2", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    ApatityRow("Temperature", "${v("murmansk2_temperature")} °C")
                    ApatityRow("Humidity", "${v("murmansk2_humidity")} %")
                    ApatityRow("Pressure", "${v("murmansk2_pressure")} hPa")
                    ApatityRow("Weather", v("murmansk2_weather"))
                    ApatityRow("Wind", "${v("murmansk2_wx")} m/s")
                    ApatityRow("Wind direction", "${v("murmansk2_wd")}")
                }
            }
        }
    }
}

@Composable
fun KandalakshaDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        // The state starts hidden and targets visible, so the enter animation plays once. remember
        // keeps it from restarting on data updates.
        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AppText("Kandalaksha", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    ApatityRow("Temperature", "${v("kandalaksha_temperature")} °C")
                    ApatityRow("Humidity", "${v("kandalaksha_humidity")} %")
                    ApatityRow("Pressure", "${v("kandalaksha_pressure")} hPa")
                    ApatityRow("Weather", v("kandalaksha_weather"))
                    ApatityRow("Wind", "${v("kandalaksha_wx")} m/s")
                    ApatityRow("Wind direction", "${v("kandalaksha_wd")}")
                }
            }
        }
    }
}

/* ======= helpers ======= */

/** Ряд для диалогов */
@Composable
private fun ApatityRow(label: String, value: String) {
    val annotated = buildAnnotatedString {
        val greyLabel = Color(0xFFB9C6D4)
        // pop(index) returns to the level saved here, so the grey covers only the label.
        // try/finally keeps the style stack balanced if append throws.
        val pLabel = pushStyle(SpanStyle(color = greyLabel))
        try {
            append("$label: ")
        } finally {
            pop(pLabel)
        }

        // значения — белым
        val pValue = pushStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold))
        try {
            append(value)
        } finally {
            pop(pValue)
        }
    }

    Text(
        text = annotated,
        fontSize = 15.sp,
        lineHeight = 26.sp,
        textAlign = TextAlign.Center
    )
}

/* ===================== LOG PARSER ===================== */

// Разбор JSON-массива {"t": время, "p": значение} в точки графика; при ошибке — пустой список
private fun parseGraphLog(raw: String?): List<GraphPoint> {
    // Null or blank input returns an empty list without constructing a JSONArray.
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        // Capacity is the raw entry count. Skipped entries just leave it partly unused.
        val out = ArrayList<GraphPoint>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped instead of failing the whole parse.
            val o = arr.optJSONObject(i) ?: continue
            val t = o.optString("t")
            // A missing or non-numeric "p" yields NaN and the point is dropped. A missing "t"
            // yields an empty time string but keeps the point.
            val p = o.optDouble("p", Double.NaN)
            if (!p.isNaN()) out.add(GraphPoint(t, p))
        }
        out
    } catch (_: Throwable) { emptyList() }
}

// "HH:MM" из ISO-времени
private fun timeOf(iso: String): String {
    // Without a 'T' the whole string is kept, so "09:05:30" also works.
    val t = iso.substringAfter('T', iso)
    // The first five characters give "HH:MM", e.g. "09:05:30Z" becomes "09:05". Shorter strings
    // are returned unchanged.
    return if (t.length >= 5) t.substring(0, 5) else t
}
