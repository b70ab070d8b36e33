/*
 * Builds the rounded content card of a sensor chart dialog; it can only be called inside an
 * AnimatedVisibility scope, though the body uses nothing from that scope. It shows a sensor icon
 * and title. When stale is true it shows a "no data" notice; otherwise it shows the latest value,
 * a min/max line, a LineChart of points and time labels. The caller controls visibility, and this
 * code only reports the OK tap through onDismiss.
 */
package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Контент диалога с графиком ---

@Composable
internal fun AnimatedVisibilityScope.GraphDialogContent(
    title: String,
    stale: Boolean,                                 // датчик не обновлялся
    lastMillis: Long?,                              // время последней точки (если stale)
    points: List<GraphPoint>,
    decimals: Int, unit: String,
    onDismiss: () -> Unit,
    icon: String = ""
) {
    // Modifier order matters here: clip comes before background so the gradient fills the rounded
    // 24dp shape, and padding comes last so the gradient and border cover the whole card while
    // content sits 24dp inside.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF17263F), Color(0xFF0A1220))))
            .border(1.dp, Brush.verticalGradient(listOf(Color(0xCC00E5FF), Color(0x9900E676))), RoundedCornerShape(24.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Крупный значок датчика над заголовком
        Box(
            modifier = Modifier
                .size(64.dp).clip(CircleShape)
                .background(Brush.verticalGradient(
                    listOf(Color(0x3300E5FF), Color(0x2200E676))))
                .border(1.dp, Brush.verticalGradient(
                    listOf(Color(0x9900E5FF), Color(0x6600E676))), CircleShape),
            contentAlignment = Alignment.Center
        ) { Text(icon, fontSize = 30.sp) }
        Spacer(Modifier.height(14.dp))
        Text(
            title, color = Color(0xFF00E5FF), fontSize = 15.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))

        if (stale) {
            Text("Нет данных", color = Color(0xFFFF5252), fontSize = 18.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // The "last point" line appears only when lastMillis is non-null, but the time it
            // prints comes from points.last(), so points must not be empty in that case.
            lastMillis?.let {
                Spacer(Modifier.height(6.dp))
                Text("последняя точка ${timeOf(points.last().time)}", color = Color(0xFF7FA8C9),
                    fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        } else {
            // This branch needs at least one point, because minOf, maxOf, first and last all throw
            // on an empty list. Min and max span the whole list, so values 3.2, 5.0, 4.1 give Мин
            // 3.2 and Макс 5.0, while the large number shows the latest value, 4.1, formatted by
            // fmtVal with decimals.
            val vMin = points.minOf { it.value }
            val vMax = points.maxOf { it.value }
            Text(
                "${fmtVal(points.last().value, decimals)} $unit",
                color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Мин ${fmtVal(vMin, decimals)}  ·  Макс ${fmtVal(vMax, decimals)}",
                color = Color(0xFFB9C6D4), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))

            LineChart(
                list = points,
                modifier = Modifier.fillMaxWidth().height(180.dp)
            )

            Spacer(Modifier.height(6.dp))
            // Подписи под графиком: начало — число точек — конец
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(timeOf(points.first().time), color = Color(0xFF7FA8C9), fontSize = 12.sp)
                // The two equal-weight spacers split the leftover width evenly. In a 300dp row
                // whose three labels take 120dp, each spacer gets 90dp, so the count sits midway
                // between the edges of the two time labels.
                Spacer(Modifier.weight(1f))
                Text("точек: ${points.size}", color = Color(0xFF7FA8C9), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(timeOf(points.last().time), color = Color(0xFF7FA8C9), fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(18.dp))
        // clickable comes before padding, so the whole padded pill reacts to taps, not just the
        // text. The earlier clip keeps the background within the rounded 14dp shape.
        Text(
            "ОК",
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0x2200E5FF))
                .clickable { onDismiss() }
                .padding(horizontal = 32.dp, vertical = 10.dp),
            color = Color(0xFF00E5FF), fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
    }
}
