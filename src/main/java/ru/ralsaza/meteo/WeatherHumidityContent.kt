/*
 * Fills a column with the humidity card's body: outdoor and indoor temperatures side by side, then
 * indoor humidity, then a hint inviting a tap for a chart. Each reading is fetched by its key from
 * the shared data map through weatherValue.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.WeatherHumidityContent(
    textWhite: Color,
    dataDelegate: State<Map<String, String>>
) {
    DataRow("Внеш.: ${weatherValue(dataDelegate, "/2001/t.out2")}C", "Помещ.: ${weatherValue(dataDelegate, "/2001/t.dom")}C")
    Spacer(modifier = Modifier.height(6.dp))
    Text("Влажность помещ.: ${weatherValue(dataDelegate, "/n0call/gora/vlazhnost")}%", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
    // The hint uses a smaller size and a muted blue so it reads as an action rather than a
    // measurement.
    Text("📈 Нажмите для графика", color = Color(0xFF7FA8C9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
