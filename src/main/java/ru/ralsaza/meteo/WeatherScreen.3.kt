package ru.ralsaza.meteo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one menu row for a MenuEntry. A tap anywhere on the row calls entry.onClick.
 */
@Composable
private fun MenuItemRow(entry: MenuEntry) {
    // clickable comes before padding, so the touch target and ripple cover the padded area too.
    // Swapping the order would shrink the tap area to the content.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .clickable(onClick = { entry.onClick() })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The halo uses the icon's cyan with alpha 0x22 in ARGB, so 34/255, about 13% opacity.
        // Keep the two RGB parts in step if the accent colour changes.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0x2200E5FF)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is drawn as text, so it should be a short glyph that fits inside the 30.dp
            // circle at 16.sp.
            Text(text = entry.icon, color = Color(0xFF00E5FF), fontSize = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text       = entry.label,
            color      = Color.White,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Release notes shown for the given app version.
fun changelogFor(version: String): List<String> = when (version) {
    "1.6" -> listOf(
        "Статистика запусков",
        "Предупреждение «Нет связи с устройством!»",
        "Разница давления с ночным давлением",
        "Карточка ГОРА, Восход/Заход в ОСВЕЩЕНИИ"
    )
    "1.7" -> listOf(
        "Иконки погоды в карточках ТЕМПЕРАТУРА и ОСВЕЩЕНИЕ",
        "ДАВЛЕНИЕ: полоска уровня и разница с ночным (↑/↓, Растёт/Падает)",
        "ОСВЕЩЕНИЕ: «Световой день» вместо «Макс» ночью",
        "Карточка ГОРА: Внеш./Помещ. и влажность помещ.",
        "Предупреждение «Нет связи с устройством!» в карточках городов"
    )
    "1.8" -> listOf(
        "ДАВЛЕНИЕ: график за сутки по нажатию на карточку (экспериментальная функция)",
        "График: если данных нет больше часа — красное «Нет данных»"
    )
    "1.9" -> listOf(
        "ТЕМПЕРАТУРА: график за сутки по нажатию на карточку (экспериментальная функция)",
        "ГОРА: график температуры по нажатию на карточку (экспериментальная функция)",
        "Иконка погоды перенесена к названию карточки ТЕМПЕРАТУРА",
        "График: если данных нет больше часа — красное «Нет данных»"
    )
    "1.10" -> listOf(
        "Мурманск-2: температура, мин/макс, давление, давл. ночь, время/дата и APRS-пакет в меню",
        "Ночной режим при освещённости меньше 2 lx, дневной — 2 lx и выше",
        "Логгер на сервере: график освещённости /Meteo/light/graf"
    )
    else -> listOf(
        "Улучшения и исправления"
    )
}
