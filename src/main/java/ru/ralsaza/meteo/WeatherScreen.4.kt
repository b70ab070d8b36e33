package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun WhatsNewDialog(version: String, changes: List<String>, onDismiss: () -> Unit) {
    // Back press or an outside tap calls onDismiss, the same as the OK button.
    Dialog(onDismissRequest = onDismiss) {
        // Starts hidden and immediately targets visible so the dialog animates in
        val state = remember { MutableTransitionState(false).apply { targetState = true } }
        // Scale runs 60 ms longer than the fade, so the card keeps growing briefly after it is
        // fully opaque.
        AnimatedVisibility(
            visibleState = state,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f)
        ) {
            // The version string appears beside the title. If it is empty, only the title shows.
            InfoCard(title = "WHAT'S NEW", titleImage = version) {
                // An empty list shows just the spacer and OK button.
                changes.forEach { change ->
                    Text(text = change, color = Color.White, fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        }
    }
}

@Composable
fun AboutDialog(version: String, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Starts hidden and immediately targets visible so the dialog animates in
        val state = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = state,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f)
        ) {
            InfoCard(title = "ABOUT") {
                Text(text = "Version $version", color = Color.White, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        }
    }
}

@Composable
private fun InfoCard(
    title: String,
    titleImage: String? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters: clip precedes background and clickable so both the fill and the
    // ripple keep the rounded corners. Padding comes last so it sits inside the border and the
    // whole card stays tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xE6152238L))
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .border(
                width = 1.5.dp,
                brush = Brush.verticalGradient(listOf(Color(0xCC00E5FF), Color(0x8800E676))),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row (
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = Color(0xFF00E5FF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
            // Null and empty both skip the extra text and its spacer, so only the title shows. The
            // check also smart-casts titleImage to non-null String.
            if (!titleImage.isNullOrEmpty()) {
                Spacer(Modifier.width(8.dp))
                // Line height matches font size so the larger text doesn't make the row taller.
                Text(
                    text = titleImage,
                    fontSize = 20.sp,
                    lineHeight = 20.sp
                )
            }
        }
        // The gap stays even when content() emits nothing.
        Spacer(Modifier.height(8.dp))
        content()
    }
}
