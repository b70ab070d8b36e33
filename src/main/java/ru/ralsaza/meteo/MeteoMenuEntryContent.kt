/*
 * Renders a menu entry by handing it to MenuItemRow inside an animated visibility scope.
 */
package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
fun AnimatedVisibilityScope.MeteoMenuEntryContent(entry: MenuEntry) {
    MenuItemRow(entry)
}
