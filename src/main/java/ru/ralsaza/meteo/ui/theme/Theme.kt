package ru.ralsaza.meteo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme: the dark scheme that its dialogs draw with. */
@Composable
fun MeteoInformerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
