/*
 * Draws a full-screen translucent black scrim inside an animated-visibility scope. Tapping
 * anywhere on it sets the shared menuExpanded state to false, which closes the menu that the
 * caller owns.
 */
package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Затемняющий слой: клик вне меню закрывает его
@Composable
fun AnimatedVisibilityScope.MenuOverlay(menuExpanded: MutableState<Boolean>) {
    // The source is remembered so it survives recomposition, and the null indication means a tap
    // shows no ripple.
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x73000000))
            .clickable(interactionSource = source, indication = null) { menuExpanded.value = false }
    )
}
