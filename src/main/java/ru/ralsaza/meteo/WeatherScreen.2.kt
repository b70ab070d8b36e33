package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

// Returns the value stored under key, or "--" when it is missing or blank.
private fun weatherValue(
    values: State<Map<String, String>>,
    key: String
): String {
    return weatherValues(values)[key]?.takeIf { it.isNotBlank() } ?: "--"
}

private fun todayRu(): String {
    // The date comes from the device clock in the default time zone.
    val c = Calendar.getInstance()

    val months = arrayOf(
        "января", "февраля", "марта", "апреля",
        "мая", "июня", "июля", "августа",
        "сентября", "октября", "ноября", "декабря"
    )

    val day = c.get(Calendar.DAY_OF_MONTH)
    // Calendar.MONTH is zero-based, so it indexes the array directly; for example, 2 gives
    // "марта". The names are the forms that follow a day number.
    val month = months[c.get(Calendar.MONTH)]
    val year = c.get(Calendar.YEAR)

    // The day has no leading zero, so the result looks like "5 марта" followed by the four-digit
    // year.
    return "$day $month $year"
}

@Composable
fun MeteoMenu(
    visibleState: MutableTransitionState<Boolean>,
    onAbout: () -> Unit,
    onApatity: () -> Unit,
    onKandalaksha: () -> Unit,
    onMurmansk: () -> Unit,
    onMurmansk2: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A pivot of (1, 0) is the top-right corner, so the menu grows out of and shrinks back into
    // that corner. The exit runs shorter than the enter.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter =
            fadeIn(
                animationSpec = tween(180),
                initialAlpha = 0f
            ) +
                scaleIn(
                    animationSpec = tween(220),
                    initialScale = 0.85f,
                    transformOrigin = TransformOrigin(
                        pivotFractionX = 1f,
                        pivotFractionY = 0f
                    )
                ),
        exit =
            fadeOut(
                animationSpec = tween(120),
                targetAlpha = 0f
            ) +
                scaleOut(
                    animationSpec = tween(150),
                    targetScale = 0.85f,
                    transformOrigin = TransformOrigin(
                        pivotFractionX = 1f,
                        pivotFractionY = 0f
                    )
                )
    ) {
        Column(
            modifier = Modifier
                .width(232.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xF21C2C48),
                            Color(0xF20A1220)
                        )
                    )
                )
                .border(
                    width = 1.dp,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x9900E5FF),
                            Color(0x6600E676)
                        )
                    ),
                    shape = RoundedCornerShape(18.dp)
                )
                .padding(vertical = 6.dp)
        ) {
            // List order sets each entry's reveal delay.
            val items = listOf(
                MenuEntry("☀", "Апатиты") { onApatity() },
                MenuEntry("☃", "Кандалакша") { onKandalaksha() },
                MenuEntry("❄", "Мурманск") { onMurmansk() },
                MenuEntry("⛄", "Мурманск-2") { onMurmansk2() },
                MenuEntry("ℹ", "О программе") { onAbout() }
            )

            items.forEachIndexed { index, item ->
                var visible by remember {
                    mutableStateOf(false)
                }

                // Reveal the entries one after another.
                LaunchedEffect(Unit) {
                    // The delay grows by 35 ms per position, so the first entry starts at once and
                    // the fifth (index 4) at 140 ms. Because the outer AnimatedVisibility drops
                    // its content after the exit finishes, `visible` starts false again and the
                    // cascade replays on every open.
                    kotlinx.coroutines.delay(index * 35L)

                    visible = true
                }

                AnimatedVisibility(
                    visible = visible,
                    enter =
                        fadeIn(
                            animationSpec = tween(200),
                            initialAlpha = 0f
                        ) +
                            slideInVertically(
                                animationSpec = tween(220),
                                initialOffsetY = { fullHeight ->
                                    -fullHeight / 2
                                }
                            )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                item.onClick()
                            }
                            .padding(
                                horizontal = 14.dp,
                                vertical = 10.dp
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed-width slot keeps the titles aligned even when the icon glyphs
                        // differ in width.
                        Box(
                            modifier = Modifier.width(30.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = item.icon,
                                fontSize = 16.sp,
                                color = Color.White
                            )
                        }

                        Spacer(
                            modifier = Modifier.width(10.dp)
                        )

                        Text(
                            text = item.title,
                            fontSize = 15.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
