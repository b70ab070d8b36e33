/*
 * Fills a column with the temperature card's body: two outdoor readings side by side, a divider,
 * the daily minimum and maximum, and a hint inviting a tap for a chart. Every value is looked up
 * by key in the shared data map through weatherValue.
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
fun ColumnScope.WeatherTempContent(
    textWhite: Color,
    dataDelegate: State<Map<String, String>>
) {
    DataRow("П-Зори: ${weatherValue(dataDelegate, "/Meteo/dsw1")}C", "Зашеек: ${weatherValue(dataDelegate, "/2001/t.out")}C")
    Spacer(modifier = Modifier.height(6.dp))
    // A 1 dp translucent white strip separates current readings from the daily extremes.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0x33FFFFFF)))
    Spacer(modifier = Modifier.height(6.dp))
    // Unlike the paired readings above, the minimum and maximum get no "C" unit appended.
    Text("Темп. Мин.: ${weatherValue(dataDelegate, "/n0call/t.min")}", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(6.dp))
    Text("Темп. Макс: ${weatherValue(dataDelegate, "/n0call/t.max")}", color = textWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
    Text("📈 Нажмите для графика", color = Color(0xFF7FA8C9), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
