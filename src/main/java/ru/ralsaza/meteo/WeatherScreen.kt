/*
 * Builds a Compose weather screen from the key-value map published by MqttManager.data, along with
 * its pop-up menu, city dialogs and 24-hour graph dialogs. WeatherScreen collects the connection
 * state and the data map, derives a night flag from the light reading, and lays out cards. Tapping
 * a card or menu entry only sets a local boolean flag; while a flag is true, the matching dialog
 * is composed, and its onDismiss clears the flag again. The city and graph dialogs collect
 * MqttManager.data themselves, so their values keep updating while they are open. Graph dialogs
 * parse a JSON log stored under one data key into GraphPoint lists and draw them with LineChart. A
 * log counts as stale once its last point is over an hour old, measured against a clock that
 * rememberNow advances every 30 seconds.
 */
package ru.ralsaza.meteo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.TransformOrigin
import java.util.Calendar
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import org.json.JSONArray
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Button
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.delay

/**
 * Age limit for a graph log in milliseconds: 3 600 000 ms is 60 minutes. Once the newest point is
 * older than this, GraphDialog shows its no-data message instead of the chart.
 */
private const val GRAPH_STALE_MS = 3600000L

/**
 * Reads two flows from MqttManager: the connection state, shown as a status line, and the
 * key-value data map that fills every card. Tapping a card or menu entry only sets one of the
 * show* flags below; the matching dialog at the end of the Box is composed while its flag stays
 * true and clears it through onDismiss.
 */
@Composable
fun WeatherScreen(modifier: Modifier = Modifier) {
    val textWhite = Color.White
    val textYellow = Color(0xFFFFEB3B)

    // collectAsState recomposes this screen whenever the connection state flow emits a new value.
    val connState by MqttManager.state.collectAsState()
    // The State object itself is kept so it can be passed to the card content composables, which
    // read its current value when they compose; data below is the same map unwrapped by
    // delegation.
    val dataState = MqttManager.data.collectAsState()
    val data by dataState

    val context = LocalContext.current
    // remember runs the lookup once while this screen stays in composition. runCatching turns a
    // failed package lookup into null, and both that and a null versionName fall back to "—".
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }

    // Menu and dialog visibility flags; they are held by remember in this composition, so they
    // start closed again whenever the screen is composed anew.
    var showMenu by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showApatity by remember { mutableStateOf(false) }
    var showKandalaksha by remember { mutableStateOf(false) }
    var showMurmansk by remember { mutableStateOf(false) }
    var showMurmansk2 by remember { mutableStateOf(false) }
    var showPressure by remember { mutableStateOf(false) }
    var showTemperature by remember { mutableStateOf(false) }
    var showGora by remember { mutableStateOf(false) }

    // Returns the raw value for a key, or "—" when the key is absent; a present but blank value is
    // returned as it is, unlike weatherValue and the dialogs' own v, which map blanks to "--".
    fun v(key: String): String = data[key] ?: "—"

    // Light level below 2 is treated as night
    val isNight = data["/Meteo/light"]?.trim()?.replace(',', '.')?.toDoubleOrNull()?.let { it < 2.0 } ?: false

    // The Box stacks its children in order: animated background, scrolling content, menu button,
    // menu overlay, then dialogs, so later children draw over earlier ones.
    Box(modifier = modifier.fillMaxSize()) {
        // Fades between the day and night background colours over 600 ms whenever isNight flips,
        // for example when the light reading drops from 2.4 to 1.8.
        Crossfade(
            targetState = isNight,
            animationSpec = tween(600),
            label = "background"
        ) { night ->
            Box(
                Modifier
                    .fillMaxSize()
                    .background(if (night) Color(0xFF0B1026) else Color(0xFF1E3A5F))
            )
        }

        // Only this column scrolls; the menu button and overlay are siblings outside it, so they
        // stay pinned to the top corner while the cards move.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Gives the texts inside a default 18.sp line height; texts that pass their own
            // lineHeight, such as the title, override it.
            CompositionLocalProvider(LocalTextStyle provides TextStyle(lineHeight = 18.sp)) {
                Text(
                    text = "Метео Инфо",
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = textWhite,
                    fontSize = 26.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp
                )

                // The when has no else branch, so it must cover every ConnState value; adding a
                // state needs a new branch here.
                val statusText = when (connState) {
                    ConnState.CONNECTED -> "Подключено к серверу"
                    ConnState.CONNECTING -> "Соединение..."
                    ConnState.DISCONNECTED -> "Нет соединения с сервером"
                }
                // Yellow only when connected; both connecting and disconnected are shown in red.
                Text(
                    text = statusText,
                    color = if (connState == ConnState.CONNECTED) textYellow else Color(0xFFFF5252),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                // todayRu reads the clock during composition, so the date shown advances only when
                // this screen recomposes.
                Text(
                    text = todayRu(),
                    color = textYellow,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Bold
                )

                // Parses the outdoor temperature with a comma accepted as decimal separator; a
                // missing or non-numeric value gives null and an empty icon.
                val temp = data["/Meteo/dsw1"]?.trim()?.replace(',', '.')?.toDoubleOrNull()
                // Thresholds are checked top down and each lower bound is inclusive: 3.2 falls to
                // "⛅", exactly -5.0 to "🌥", -12 to "🌨", and anything below -25 to "🥶".
                val tempIcon = when {
                    temp == null -> ""
                    temp >= 10.0 -> "☀"
                    temp >= 5.0 -> "🌤"
                    temp >= 0.0 -> "⛅"
                    temp >= -5.0 -> "🌥"
                    temp >= -10.0 -> "☃"
                    temp >= -15.0 -> "🌨"
                    temp >= -20.0 -> "❄"
                    temp >= -25.0 -> "❄❄"
                    else -> "🥶"
                }

                // The icon is passed as InfoCard's value, so it appears at the right end of the
                // title row and is hidden when empty. Tapping opens the temperature graph.
                InfoCard("ТЕМПЕРАТУРА", tempIcon, onClick = { showTemperature = true }) {
                    Text(
                        text = "${v("/Meteo/dsw1")} °C",
                        color = textWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Receives the State wrapper rather than the map, so it reads the latest data
                    // itself.
                    WeatherTempContent(textWhite, dataState)
                }

                // Shows the /Meteo/dsw2 reading; tapping opens the graph built from the
                // /2001/t.out2/graf log, a different key from the one shown here.
                InfoCard("ГОРА", onClick = { showGora = true }) {
                    Text(
                        text = "${v("/Meteo/dsw2")} °C",
                        color = textWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    WeatherHumidityContent(textWhite, dataState)
                }

                // No onClick is given, so this card is not clickable.
                InfoCard("ОСВЕЩЕНИЕ") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = v("/Meteo/light"),
                            color = textWhite,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Only at night, the weighted Spacer pushes the moon glyph to the right
                        // edge of the row.
                        if (isNight) {
                            Spacer(Modifier.weight(1f))
                            Text(text = "🌙", fontSize = 22.sp)
                        }
                    }
                    // Gets the same isNight flag that drives the background, so both switch at the
                    // same light threshold.
                    WeatherLightContent(textWhite, isNight, dataState)
                }

                // Tapping opens the pressure graph dialog.
                InfoCard("ДАВЛЕНИЕ", onClick = { showPressure = true }) {
                    Text(
                        text = v("/Meteo/pressure"),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    WeatherInfoCardContent(dataState)
                }

                // Shows the raw /user1/timedate value after a fixed prefix, or "—" when that key
                // is absent.
                Text(
                    text = "ESP8266: " + v("/user1/timedate"),
                    modifier = Modifier.padding(top = 2.dp),
                    color = textYellow,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Turns the menu glyph by 90 degrees over 250 ms when the menu opens, and back when it
        // closes.
        val menuRotation by animateFloatAsState(
            targetValue = if (showMenu) 90f else 0f,
            animationSpec = tween(250),
            label = "menuRotation"
        )

        // Round 38 dp button pinned top right; each tap toggles showMenu, so a second tap closes
        // the menu again.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 8.dp)
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0x40000000))
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(Color(0x8800E5FF), Color(0x5500E676))),
                    CircleShape
                )
                .clickable { showMenu = !showMenu },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "⋮",
                modifier = Modifier.rotate(menuRotation),
                color = textWhite,
                fontSize = 20.sp
            )
        }

        // The transition state outlives showMenu changes: targetState is copied from the flag on
        // every recomposition, while currentState lags until the enter or exit animation finishes.
        val menuState = remember { MutableTransitionState(false) }
        menuState.targetState = showMenu

        // Keeping the overlay composed while either state is true lets the exit animation run to
        // the end; once both are false the scrim and menu leave composition and stop catching
        // taps.
        if (menuState.currentState || menuState.targetState) {
            Box(Modifier.fillMaxSize()) {
                // Scrim behind the menu; tapping it closes the menu
                AnimatedVisibility(
                    visibleState = menuState,
                    enter = fadeIn(tween(150)),
                    exit = fadeOut(tween(150))
                ) {
                    // Full-screen translucent layer under the menu; because it fills the screen it
                    // also takes taps that would otherwise reach the cards.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0x66000000))
                            .clickable { showMenu = false }
                    )
                }

                // Shares menuState with the scrim so both animate together. Each callback closes
                // the menu first and then raises one dialog flag. The top padding places the menu
                // below the 38 dp button, which itself sits 4 dp from the top.
                MeteoMenu(
                    visibleState = menuState,
                    onAbout = {
                        showMenu = false
                        showAbout = true
                    },
                    onApatity = {
                        showMenu = false
                        showApatity = true
                    },
                    onKandalaksha = {
                        showMenu = false
                        showKandalaksha = true
                    },
                    onMurmansk = {
                        showMenu = false
                        showMurmansk = true
                    },
                    onMurmansk2 = {
                        showMenu = false
                        showMurmansk2 = true
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 48.dp, end = 8.dp)
                )
            }
        }

        // Each dialog is composed only while its flag is true; its onDismiss clears the flag,
        // which removes the dialog from composition.
        if (showAbout) {
            AboutDialog(appVersion, onDismiss = { showAbout = false })
        }
        if (showApatity) {
            ApatityDialog(onDismiss = { showApatity = false })
        }
        if (showKandalaksha) {
            KandalakshaDialog(onDismiss = { showKandalaksha = false })
        }
        if (showMurmansk) {
            MurmanskDialog(onDismiss = { showMurmansk = false })
        }
        if (showMurmansk2) {
            Murmansk2Dialog(onDismiss = { showMurmansk2 = false })
        }
        if (showPressure) {
            PressureGraphDialog(onDismiss = { showPressure = false })
        }
        if (showTemperature) {
            TemperatureGraphDialog(onDismiss = { showTemperature = false })
        }
        if (showGora) {
            GoraGraphDialog(onDismiss = { showGora = false })
        }
    }
}

/** Card with a gradient title, an optional value on the right and content below. */
@Composable
private fun InfoCard(
    title: String,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card becomes clickable only when onClick is given; otherwise an empty Modifier is
    // chained, so no ripple or click handling is added.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x55000000)),
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        Column(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Vertical gradient painted into the title glyphs by GlowText.
            val titleBrush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFE3FFEF),
                    Color(0xFF4FA37A)
                )
            )
            // The weighted Spacer pushes the optional value to the far right; a null or blank
            // value draws nothing there.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlowText(
                    text = title,
                    brush = titleBrush,
                    contentColor = Color.White,
                    textStyle = TextStyle(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                )
                Spacer(Modifier.weight(1f))
                if (!value.isNullOrBlank()) {
                    Text(
                        text = value,
                        fontSize = 24.sp,
                        color = Color.White
                    )
                }
            }
            // Caller content is laid out in this Column, 2 dp apart, below the title row.
            content()
        }
    }
}

/** Заголовок карточки: текст градиентной кистью со свечением цвета contentColor. */
@Composable
private fun GlowText(text: String, brush: Brush, contentColor: Color, textStyle: TextStyle) {
    // Fills the glyphs with the brush and adds a blurred shadow in contentColor at 60 % alpha,
    // which produces the glow around the gradient text.
    Text(
        text = text,
        style = textStyle.copy(
            brush = brush,
            shadow = Shadow(color = contentColor.copy(alpha = 0.6f), blurRadius = 12f)
        )
    )
}

/**
 * Information dialog in which only the version line varies. The text column scrolls so every line
 * stays reachable on short screens, and both OK and an outside tap call onDismiss.
 */
@Composable
private fun AboutDialog(version: String, onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("О программе") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Версия: $version")
                Text("Автор: N0CALL Иван Петров")
                Text("AA00AA")
                Text("author@mail.example")
                Text("Мурманская область")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}


// Returns the value stored under key, or "--" when it is missing or blank.
internal fun weatherValue(
    values: State<Map<String, String>>,
    key: String
): String {
    // Reads values.value at call time, so a call made during composition subscribes the caller to
    // later data changes. Missing keys and blank strings such as "  " both become "--".
    return weatherValues(values)[key]?.takeIf { it.isNotBlank() } ?: "--"
}

// The map that the collected data state holds.
private fun weatherValues(values: State<Map<String, String>>): Map<String, String> = values.value

/**
 * Builds a Russian date string such as "5 марта" followed by the year, using the device's default
 * calendar and time zone.
 */
private fun todayRu(): String {
    val c = Calendar.getInstance()

    // Month names are in the genitive form used after a day number. Calendar.MONTH is zero-based,
    // so index 0 is January.
    val months = arrayOf(
        "января", "февраля", "марта", "апреля",
        "мая", "июня", "июля", "августа",
        "сентября", "октября", "ноября", "декабря"
    )

    val day = c.get(Calendar.DAY_OF_MONTH)
    val month = months[c.get(Calendar.MONTH)]
    val year = c.get(Calendar.YEAR)

    return "$day $month $year"
}

/** Пункт меню: значок, название и действие. */
class MenuEntry(val icon: String, val title: String, val onClick: () -> Unit)

/**
 * Animated dropdown of five entries. visibleState belongs to the caller, which drives both opening
 * and closing; the menu itself holds no open flag.
 */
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
    /**
     * Both transitions pivot on the top-right corner (pivot 1, 0), so the menu grows out of the
     * button's corner from 85 % scale and shrinks back into it.
     */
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
        // Fixed 232 dp width; clip comes before background and border so that both follow the
        // rounded 18 dp shape.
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
            // The list is rebuilt on each recomposition; each entry's lambda forwards to the
            // matching callback, and the order here is the order on screen.
            val items = listOf(
                MenuEntry("☀", "Апатиты") { onApatity() },
                MenuEntry("☃", "Кандалакша") { onKandalaksha() },
                MenuEntry("❄", "Мурманск") { onMurmansk() },
                MenuEntry("⛄", "Мурманск-2") { onMurmansk2() },
                MenuEntry("ℹ", "О программе") { onAbout() }
            )

            // The remember and LaunchedEffect inside the loop are tied to each entry's position,
            // so every entry keeps its own visible flag.
            items.forEachIndexed { index, item ->
                var visible by remember {
                    mutableStateOf(false)
                }

                // Reveal the entries one after another.
                LaunchedEffect(Unit) {
                    // Delays grow by 35 ms per index: with five entries they start at 0, 35, 70,
                    // 105 and 140 ms. The content leaves composition once the menu is fully
                    // hidden, so the flags start false again and the stagger replays every time
                    // the menu opens.
                    kotlinx.coroutines.delay(index * 35L)

                    visible = true
                }

                // Each entry fades in while sliding down from half its own height above its final
                // place.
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
                    // The whole row is the click target; padding is applied after clickable, so
                    // the padded area also responds to taps.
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
                        // A fixed 30 dp icon slot keeps the titles aligned whatever the glyph
                        // width.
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

@Composable
internal fun MenuItemRow(entry: MenuEntry) {
    // Alternative row style for a MenuEntry: the icon sits in a tinted 30 dp circle, and padding
    // is applied inside the clickable area so the whole padded row responds.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .clickable(onClick = { entry.onClick() })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color(0x2200E5FF)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = entry.icon, color = Color(0xFF00E5FF), fontSize = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text       = entry.title,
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

@Composable
fun WhatsNewDialog(version: String, changes: List<String>, onDismiss: () -> Unit) {
    // Dialog routes outside taps and back presses to onDismissRequest; the OK button calls the
    // same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // Starts hidden and immediately targets visible so the dialog animates in
        val state = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = state,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f)
        ) {
            // version is passed as titleImage, so it appears beside the heading; each change
            // string becomes one line, followed by the OK button.
            InfoCardWithTitleImage(title = "WHAT'S NEW", titleImage = version) {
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
private fun InfoCardWithTitleImage(
    title: String,
    titleImage: String? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here: clip and background give the rounded fill, clickable sits
    // inside the clip, the border is drawn over it, and padding comes last so the content stays
    // inside the border.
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
            // The title image is drawn only when it is a non-empty string.
            if (!titleImage.isNullOrEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = titleImage,
                    fontSize = 20.sp,
                    lineHeight = 20.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Title colour shared by the city dialogs.
 */
private val BrandGreen = Color(0xFF21C55D)

@Composable
fun ApatityDialog(onDismiss: () -> Unit) {
    // Collecting the data flow inside the Dialog means the readings update while the dialog is
    // open.
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        // Starting hidden with a visible target makes the card animate in on first composition.
        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            // The card takes 90 % of the dialog's width, with 20 dp of padding around it.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DialogTitle("Apatity", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    // Units are appended after v's result, so a missing reading shows as "-- °C".
                    StationRow("Temperature", "${v("apatity_temperature")} °C")
                    StationRow("Humidity", "${v("apatity_humidity")} %")
                    StationRow("Pressure", "${v("apatity_pressure")} hPa")
                    StationRow("Wind", "${v("apatity_wc")} m/s")
                    StationRow("Gust", "${v("apatity_wg")} m/s")
                    StationRow("Weather", v("apatity_weather"))
                    StationRow("Cloudiness", v("apatity_cloudiness"))
                    StationRow("Precipitation", "${v("apatity_precipitation")} mm")
                    StationRow("Wind direction", v("apatity_wd"))
                }
            }
        }
    }
}

@Composable
fun MurmanskDialog(onDismiss: () -> Unit) {
    // Same layout as ApatityDialog, but it reads keys with the murmansk_ prefix and shows six rows
    // instead of nine.
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DialogTitle("Murmansk", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    StationRow("Temperature", "${v("murmansk_temperature")} °C")
                    StationRow("Humidity", "${v("murmansk_humidity")} %")
                    StationRow("Pressure", "${v("murmansk_pressure")} hPa")
                    StationRow("Weather", v("murmansk_weather"))
                    StationRow("Wind", "${v("murmansk_wx")} m/s")
                    StationRow("Wind direction", v("murmansk_wd"))
                }
            }
        }
    }
}

@Composable
fun Murmansk2Dialog(onDismiss: () -> Unit) {
    // Same layout as MurmanskDialog, with keys prefixed murmansk2_.
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DialogTitle("Murmansk 2", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    StationRow("Temperature", "${v("murmansk2_temperature")} °C")
                    StationRow("Humidity", "${v("murmansk2_humidity")} %")
                    StationRow("Pressure", "${v("murmansk2_pressure")} hPa")
                    StationRow("Weather", v("murmansk2_weather"))
                    StationRow("Wind", "${v("murmansk2_wx")} m/s")
                    StationRow("Wind direction", v("murmansk2_wd"))
                }
            }
        }
    }
}

@Composable
fun KandalakshaDialog(onDismiss: () -> Unit) {
    // Same six-row layout, with keys prefixed kandalaksha_.
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()

        // пустое или отсутствующее значение показывается как "--"
        fun v(key: String): String = data[key]?.takeIf { it.isNotBlank() } ?: "--"

        val tState = remember { MutableTransitionState(false).also { it.targetState = true } }
        AnimatedVisibility(
            visibleState = tState,
            enter = fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120), targetAlpha = 0f) +
                    scaleOut(tween(150), targetScale = 0.8f)
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF111111)),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DialogTitle("Kandalaksha", BrandGreen, 20)
                    Spacer(Modifier.height(8.dp))
                    StationRow("Temperature", "${v("kandalaksha_temperature")} °C")
                    StationRow("Humidity", "${v("kandalaksha_humidity")} %")
                    StationRow("Pressure", "${v("kandalaksha_pressure")} hPa")
                    StationRow("Weather", v("kandalaksha_weather"))
                    StationRow("Wind", "${v("kandalaksha_wx")} m/s")
                    StationRow("Wind direction", v("kandalaksha_wd"))
                }
            }
        }
    }
}

/* ======= helpers ======= */

/** Ряд для диалогов */
@Composable
private fun StationRow(label: String, value: String) {
    // Builds one centred line from two styled spans: the label plus ": " in grey, then the value
    // in bold white.
    val annotated = buildAnnotatedString {
        val greyLabel = Color(0xFFB9C6D4)
        // pushStyle returns a stack index, and pop(index) removes that style along with any pushed
        // after it. The try/finally keeps the style stack balanced, so the value span does not
        // inherit the grey.
        val pLabel = pushStyle(SpanStyle(color = greyLabel))
        try {
            append("$label: ")
        } finally {
            pop(pLabel)
        }

        // значения — белым
        val pValue = pushStyle(SpanStyle(color = Color.White, fontWeight = FontWeight.Bold))
        try {
            append(value)
        } finally {
            pop(pValue)
        }
    }

    Text(
        text = annotated,
        fontSize = 15.sp,
        lineHeight = 26.sp,
        textAlign = TextAlign.Center
    )
}

/** Жирный заголовок диалога. */
@Composable
private fun DialogTitle(text: String, color: Color, size: Int) {
    // size is an Int converted to sp; for example, 20 gives 20.sp.
    Text(text = text, color = color, fontSize = size.sp, fontWeight = FontWeight.Bold)
}

/** Точка графика: ISO-время и значение. */
data class GraphPoint(val time: String, val value: Double)

/* ===================== LOG PARSER ===================== */

// Разбор JSON-массива {"t": время, "p": значение} в точки графика; при ошибке — пустой список
private fun parseGraphLog(raw: String?): List<GraphPoint> {
    /**
     * Null, empty or whitespace-only input returns an empty list without attempting to parse.
     */
    if (raw.isNullOrBlank()) return emptyList()
    /**
     * Malformed JSON throws inside the try, and the catch returns an empty list, which GraphDialog
     * then treats as stale.
     */
    return try {
        val arr = JSONArray(raw)
        // Each element is expected to be an object with a time under "t" and a number under "p".
        // Elements that are not objects are skipped, a missing "t" becomes an empty string, and an
        // absent or non-numeric "p" yields NaN, so that point is dropped. For
        // [{"t":"a","p":1.5},{"t":"b"},7] the result holds one point.
        val out = ArrayList<GraphPoint>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val t = o.optString("t")
            val p = o.optDouble("p", Double.NaN)
            if (!p.isNaN()) out.add(GraphPoint(t, p))
        }
        out
    } catch (_: Throwable) { emptyList() }
}

// "HH:MM" из ISO-времени
internal fun timeOf(iso: String): String {
    // Takes the part after the first 'T', or the whole string when there is none, then its first
    // five characters: "…T14:05:30" gives "14:05", while a time shorter than five characters, such
    // as "9:5", is returned whole.
    val t = iso.substringAfter('T', iso)
    return if (t.length >= 5) t.substring(0, 5) else t
}

/**
 * Parses in the device's default time zone; runCatching turns a ParseException into null.
 * DateFormat.parse(String) may leave text after the matched pattern unused.
 */
private fun parseIsoLocal(iso: String): Long? =
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso)?.time }.getOrNull()

/**
 * Locale.ROOT fixes '.' as the decimal separator whatever the device locale: fmtVal(752.456, 2)
 * gives "752.46", and fmtVal(21.04, 1) gives "21.0".
 */
internal fun fmtVal(v: Double, decimals: Int): String =
    "%.${decimals}f".format(Locale.ROOT, v)

/**
 * Shared body of the three graph dialogs: topic names the data key whose value is a JSON log,
 * decimals sets the precision of every printed number, and unit is appended to the current value
 * only.
 */
@Composable
fun GraphDialog(
    onDismiss: () -> Unit,
    title: String,
    icon: String,
    unit: String,
    topic: String,
    decimals: Int,
) {
    Dialog(onDismissRequest = onDismiss) {
        val data by MqttManager.data.collectAsState()
        // raw is the log string currently stored under topic, or null when nothing has arrived for
        // it.
        val raw = data[topic]

        // remember(raw) reparses only when the log string changes, not on every tick of now.
        val entries = remember(raw) { parseGraphLog(raw) }
        // now advances every 30 seconds, so an open dialog turns stale within about 30 s after its
        // last point passes one hour of age.
        val now = rememberNow()
        val lastPoint = entries.lastOrNull()
        val lastTs = lastPoint?.let { parseIsoLocal(it.time) }
        // Stale when there are no points, when the last point's time cannot be parsed, or when it
        // is more than GRAPH_STALE_MS old; a last point in the future gives a negative age and
        // counts as fresh. This check guarantees that entries is non-empty in the other branch, so
        // first() and lastPoint!! cannot fail there.
        val stale = entries.isEmpty() || lastTs == null
                || (now - lastTs) > GRAPH_STALE_MS
        // Плавное появление/исчезновение диалога.
        val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(tween(220)) + scaleIn(tween(280), initialScale = 0.8f),
            exit = fadeOut(tween(120)) + scaleOut(tween(150), targetScale = 0.8f),
        ) {
        // dialogCard supplies the rounded background and border; padding is applied after it so
        // the content sits inside.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .dialogCard()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is an emoji string drawn as plain text at 32.sp.
            Text(icon, fontSize = 32.sp)
            Text(
                title,
                style = TextStyle(
                    color = Color(0xFFFFCC80),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.5.sp,
                ),
                modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
            )

            if (stale) {
                // Срок актуальности: данные старше 1 часа или отсутствуют.
                Text(
                    "\uD83D\uDEAB НЕТ ДАННЫХ",
                    style = TextStyle(
                        color = Color(0xFFFF5252),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    ),
                )
                Text(
                    "старше 1 часа",
                    style = TextStyle(color = Color(0xFF8CAAC8), fontSize = 12.sp),
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                // Only the first and last points determine the change: first 748.10 and last
                // 750.35 with decimals 2 give "+2.25". The %+ flag forces a sign, so a drop prints
                // as, for example, "-0.40".
                val first = entries.first()
                val change = lastPoint!!.value - first.value
                val changeStr = "%+.${decimals}f".format(Locale.ROOT, change)

                // Текущее значение
                Text(
                    "${fmtVal(lastPoint.value, decimals)} $unit",
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                    ),
                )
                // Диапазон 24 часа
                Text(
                    "24H: ${fmtVal(entries.minOf { it.value }, decimals)}" +
                        "–${fmtVal(entries.maxOf { it.value }, decimals)}  •  Δ$changeStr",
                    style = TextStyle(color = Color(0xFF8CAAC8), fontSize = 12.sp),
                    modifier = Modifier.padding(top = 6.dp, bottom = 14.dp),
                )

                // The chart spaces points evenly by index, not by timestamp, so gaps in the log do
                // not show; only the labels at both ends show the time span.
                LineChart(list = entries, modifier = Modifier.fillMaxWidth().height(200.dp))

                // Подписи времени первой и последней точки
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text(
                        timeOf(first.time),
                        style = TextStyle(color = Color(0xFF7E7E7E), fontSize = 10.sp),
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        timeOf(lastPoint.time),
                        style = TextStyle(color = Color(0xFF7E7E7E), fontSize = 10.sp),
                    )
                }
            }

            // The close button calls onDismiss, the same path as an outside tap.
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A6A)),
                modifier = Modifier.padding(top = 18.dp),
            ) { Text("ЗАКРЫТЬ") }
        }
        }
    }
}

/** Карточка диалога: скруглённая тёмная подложка с градиентной рамкой, как у других диалогов. */
private fun Modifier.dialogCard(): Modifier = this
    .clip(RoundedCornerShape(16.dp))
    .background(Color(0xFF111111))
    .border(1.dp, Brush.verticalGradient(listOf(Color(0xCC00E5FF), Color(0x8800E676))), RoundedCornerShape(16.dp))

/**
 * Pressure log printed with two decimals and the unit "мм".
 */
@Composable
fun PressureGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ДАВЛЕНИЯ", "📈", "мм", "/Meteo/bmpp/graf", decimals = 2)

/**
 * Outdoor temperature log from /Meteo/dsw1/graf, printed with one decimal.
 */
@Composable
fun TemperatureGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ТЕМПЕРАТУРЫ", "🌡", "°C", "/Meteo/dsw1/graf", decimals = 1)

/**
 * Opened from the ГОРА card, with one decimal; its log key differs from the dsw2 key that the card
 * displays.
 */
@Composable
fun GoraGraphDialog(onDismiss: () -> Unit) =
    GraphDialog(onDismiss, "ГРАФИК ТЕМПЕРАТУРЫ ГОРЫ", "⛰", "°C", "/2001/t.out2/graf", decimals = 1)

/** Линейный график без осей: линия, заливка, сетка и последняя точка. */
@Composable
internal fun LineChart(list: List<GraphPoint>, modifier: Modifier = Modifier) {
    // All drawing is in the pixel space of the Canvas size: values are scaled between the list's
    // min and max, with 8 dp kept free at the top and bottom.
    Canvas(modifier = modifier) {
        // An empty list draws nothing; the guard also keeps list.last() and the index-based paths
        // below from running on no points.
        if (list.isEmpty()) return@Canvas
        val min = list.minOf { it.value }
        val max = list.maxOf { it.value }
        // A spread of 0.01 or less uses a range of 1.0 so a flat series is not divided by near
        // zero: if every point is 5.0, v - min is 0 and the line runs along the bottom inner edge.
        val range = if (max - min > 0.01) (max - min) else 1.0
        val topPad = 8.dp.toPx()
        val botPad = 8.dp.toPx()
        val drawH = size.height - topPad - botPad
        // A single point is centred; otherwise points are spread by index across the full width,
        // so three points on 300 px land at x = 0, 150 and 300.
        fun xOf(i: Int) = if (list.size <= 1) size.width / 2f
        else size.width * (i.toFloat() / (list.size - 1))
        // Maps min to the bottom inner edge and max to the top inner edge: with a 200 px height, 8
        // px padding and values 740–760, the value 750 lands at y = 192 - 0.5 × 184 = 100.
        fun yOf(v: Double) = (size.height - botPad) - (((v - min) / range) * drawH).toFloat()

        // Лёгкая сетка (тусклые линии без лейблов)
        for (i in 0 until 5) {
            // Five lines at 0, 1/4, 1/2, 3/4 and all of drawH below topPad, so the first and last
            // coincide with the top and bottom inner edges.
            val y = topPad + (drawH * i / 4f)
            drawLine(
                color = Color(0x33FFFFFF), start = Offset(0f, y),
                end = Offset(size.width, y), strokeWidth = 1f,
            )
        }

        // Линия по точкам
        val linePath = Path()
        // The first point starts the path, and each later point adds a straight segment.
        list.forEachIndexed { idx, p ->
            val x = xOf(idx); val y = yOf(p.value)
            if (idx == 0) linePath.moveTo(x, y) else linePath.lineTo(x, y)
        }
        // Заливка под линией
        val fillPath = Path().apply {
            // The fill outline starts on the baseline under the first point, follows the same
            // points, drops to the baseline under the last point and closes, enclosing the area
            // under the line.
            moveTo(xOf(0), size.height - botPad)
            list.forEachIndexed { idx, p -> lineTo(xOf(idx), yOf(p.value)) }
            lineTo(xOf(list.size - 1), size.height - botPad)
            close()
        }
        // The fill is drawn before the line so the line sits on top; its gradient fades from
        // tinted at the top inner edge to transparent at the baseline.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0x6600E5FF), Color(0x0000E5FF)),
                startY = topPad, endY = size.height - botPad,
            ),
        )
        // Round caps soften the ends of the 3 dp line.
        drawPath(
            path = linePath, color = Color(0xFF00E5FF),
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
        )
        // Только последняя точка — зелёный кружок
        drawCircle(
            color = Color(0xFF00FF00), radius = 5.dp.toPx(),
            center = Offset(xOf(list.size - 1), yOf(list.last().value)),
        )
    }
}

// ╔══════════════════════════════════════════════════════════════════╗
// ║  ОБЩИЕ УТИЛИТЫ                                                 ║
// ╚══════════════════════════════════════════════════════════════════╝

private fun formatTemp1(raw: String?): String {
    // Null gives "--"; a number, with ',' accepted, is printed with one decimal and '.', so "
    // -3,46" gives "-3.5"; any other text is returned trimmed but otherwise unchanged.
    val s = raw?.trim() ?: return "--"
    val v = s.replace(',', '.').toDoubleOrNull()
    return if (v != null) "%.1f".format(java.util.Locale.ROOT, v) else s
}

/** Убрать префикс вида "Time: " из начала строки. */
private fun stripTimePrefix(raw: String): String =
    Regex("""^\s*[Tt]ime:\s*""").replaceFirst(raw, "").trim()

/** Время вида HH:MM → минуты от полуночи. */
internal fun parseHm(raw: String?): Int? {
    // stripTimePrefix first removes a leading "Time:" or "time:" with its surrounding spaces; then
    // the first H:MM or HH:MM anywhere in the rest is used. "Time: 7:05" gives 7 × 60 + 5 = 425.
    // The match can begin inside a longer number, so "123:45" reads as 23:45. Null, or text
    // without a match, returns null.
    val m = Regex("""(\d{1,2}):(\d{2})""").find(stripTimePrefix(raw.orEmpty())) ?: return null
    val h = m.groupValues[1].toIntOrNull() ?: return null
    val min = m.groupValues[2].toIntOrNull() ?: return null
    return h * 60 + min
}

/**
 * Возвращает текущее время, которое обновляется каждые 30 секунд.
 */
@Composable
internal fun rememberNow(): Long {
    // Starts at the time of first composition; the state then changes on each tick, which
    // recomposes every caller that read it.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // LaunchedEffect(Unit) starts the loop once and cancels it when the caller leaves composition,
    // which is what ends the endless while.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); now = System.currentTimeMillis() }
    }
    return now
}

/**
 * Определяет, являются ли данные устаревшими (старше 15 минут).
 * Если время не удалось разобрать, данные тоже считаются устаревшими.
 */
internal fun isStale(dateRaw: String?, timeRaw: String?, now: Long): Boolean {
    // Minutes are whole and truncated, so an age of 15 min 59 s gives 15 and is not stale, while
    // 16 min is. Unparseable times give null and count as stale.
    val minutes = staleMinutes(dateRaw, timeRaw, now)
    return minutes == null || minutes > 15L
}

/**
 * Returns the age in whole minutes of a reading given as a time string and an optional date, or
 * null when no H:MM time is found.
 */
private fun staleMinutes(dateRaw: String?, timeRaw: String?, now: Long): Long? {
    val timePart = stripTimePrefix(timeRaw.orEmpty())
    val hm = Regex("""(\d{1,2}):(\d{2})""").find(timePart)
    // Without a time match, hm is null and the elvis returns null; after this line hm is known to
    // be non-null.
    val h = hm?.groupValues?.get(1)?.toIntOrNull() ?: return null
    val m  = hm.groupValues[2].toIntOrNull() ?: return null
    // Starts from the current date and time, then overwrites the fields parsed below.
    val cal = java.util.Calendar.getInstance()

    // Попытка разобрать дату из dateRaw (ожидаем формат с двоеточиями: день:месяц:год).
    val dm2 = Regex("""(\d{2}):(\d{2}):(\d{4})""").find(dateRaw.orEmpty().trim())
    // When a day:month:year date is found, all three fields come from it. The month is reduced by
    // one because Calendar months start at 0. Calendar is lenient by default, so an out-of-range
    // day rolls over into the next month.
    if (dm2 != null) {
        val day   = dm2.groupValues[1].toInt()
        val month = dm2.groupValues[2].toInt() - 1
        val year  = dm2.groupValues[3].toInt()
        cal.set(year, month, day, h, m, 0)
    } else {
        // Дата не задана (или неизвестный формат) — используем сегодняшнюю
        cal.set(java.util.Calendar.HOUR_OF_DAY, h)
        cal.set(java.util.Calendar.MINUTE, m)
        cal.set(java.util.Calendar.SECOND, 0)
    }
    // Milliseconds are zeroed in both branches, because getInstance keeps the current milliseconds
    // and set(...) does not clear them.
    cal.set(java.util.Calendar.MILLISECOND, 0)
    var ts = cal.timeInMillis

    // Если дата не была задана и ts в будущем (более чем на минуту) — вчерашняя запись
    if (dm2 == null && ts - now > 60_000L) ts -= 24 * 60 * 60_000L

    // Worked case without a date: at 00:10, a time of "23:55" first lands on today's 23:55, almost
    // 24 h ahead, so it is moved back a day and the result is 15. A dated reading in the future is
    // not shifted and gives negative minutes, which isStale treats as fresh.
    return (now - ts) / 60_000L
}

/** Предупреждение при отсутствии связи с устройством. */
// Красный текст при отсутствии связи с устройством.
@Composable
internal fun NoConnectionWarning() {
    // Fixed red, centred warning text; it takes no parameters and holds no logic.
    Text(
        text = "Нет связи с устройством!",
        fontSize = 14.sp,
        color = Color(0xFFFF5252),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/** Разделитель из звёздочек. */
// Разделитель из звёздочек (одна строка).
@Composable
internal fun Separator(color: Color) {
    // maxLines = 1 with Clip cuts the run of stars at the available width, so it never wraps on
    // narrow screens.
    Text(
        "***************************************************",
        fontSize = 9.sp,
        lineHeight = 11.sp,
        color = color,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Clip
    )
}

/**
 * Строка данных: левый и правый текст, разделённые зелёным "//".
 * High-contrast белый текст, жирный шрифт.
 */
@Composable
internal fun DataRow(
    leftText: String,
    rightText: String
) {
    // Only the "//" span gets its own green colour; both texts take the white bold style set on
    // the Text, with two spaces on each side of the separator.
    Text(
        buildAnnotatedString {
            append(leftText)
            append("  ")
            withStyle(SpanStyle(color = Color(0xFF00FF00))) { append("//") }
            append("  ")
            append(rightText)
        },
        fontSize = 15.sp,
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
