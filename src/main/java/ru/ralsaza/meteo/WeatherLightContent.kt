/*
 * Fills a column with the light card's body: current illuminance with a brightness icon, an
 * optional middle line, then sunrise and sunset times. The middle line shows day length at night
 * when both times parse, otherwise the daily maximum lux when present. All readings come from the
 * shared data map.
 */
package ru.ralsaza.meteo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.WeatherLightContent(
    textWhite: Color,
    isNight: Boolean,
    dataDelegate: State<Map<String, String>>
) {
    // Accepts a comma as decimal separator; a missing or unparsable value yields null and no icon.
    val lx = dataDelegate.value["/Meteo/light"]?.trim()?.replace(',', '.')?.toDoubleOrNull()
    val lightIcon: String = if (lx == null) "" else when {
        // Bands are upper-exclusive, so exactly 2000.0 falls in the next band, and any
        // non-positive reading gets the moon.
        lx <= 0.0     -> "🌙"
        lx < 2000.0   -> "☁"
        lx < 10000.0  -> "🌥"
        lx < 25000.0  -> "⛅"
        lx < 50000.0  -> "🌤"
        else          -> "🌞"
    }
    Text("Свет: ${weatherValue(dataDelegate, "/Meteo/light")}Lx $lightIcon", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(6.dp))
    // A blank stored value counts as absent so no empty "Макс" line appears.
    val lxMax = dataDelegate.value["/n0call/lx.max"]?.takeIf { it.isNotBlank() }
    val voshodMin = parseHm(dataDelegate.value["/n0call/voshod"])
    val zahodMin  = parseHm(dataDelegate.value["/n0call/zahod"])
    // Day length in minutes, wrapping past midnight
    val dayLenMin = if (voshodMin != null && zahodMin != null) {
        // Example: sunrise 480 and sunset 1080 give 600, shown as 10ч 0м; sunrise 450 and sunset
        // 70 give -380, wrapped to 1060, shown as 17ч 40м.
        val d = zahodMin - voshodMin; if (d < 0) d + 1440 else d
    } else null
    // Branches are tried in order, so day length wins over the maximum; when neither applies, the
    // divider is skipped as well.
    when {
        isNight && dayLenMin != null -> {
            Text("Световой день: ${dayLenMin / 60}ч ${dayLenMin % 60}м", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0x33FFFFFF)))
            Spacer(modifier = Modifier.height(6.dp))
        }
        lxMax != null -> {
            Text("Макс: $lxMax", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0x33FFFFFF)))
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
    DataRow("Восход: ${weatherValue(dataDelegate, "/n0call/voshod")}", "Заход: ${weatherValue(dataDelegate, "/n0call/zahod")}")
}
