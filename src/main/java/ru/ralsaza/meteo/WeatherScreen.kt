package ru.ralsaza.meteo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val GRAPH_STALE_MS = 3600000L

@Composable
fun WeatherScreen(modifier: Modifier = Modifier) {
    val textWhite = Color.White
    val textYellow = Color(0xFFFFEB3B)

    val connState by MqttManager.state.collectAsState()
    val data by MqttManager.data.collectAsState()

    val context = LocalContext.current
    // Read once per composition lifetime. A lookup failure or a null versionName both show "—".
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "—"
    }

    var showMenu by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showApatity by remember { mutableStateOf(false) }
    var showKandalaksha by remember { mutableStateOf(false) }
    var showMurmansk by remember { mutableStateOf(false) }
    var showMurmansk2 by remember { mutableStateOf(false) }
    var showPressure by remember { mutableStateOf(false) }
    var showTemperature by remember { mutableStateOf(false) }
    var showGora by remember { mutableStateOf(false) }

    // Missing keys show "—", the same placeholder used for an unknown version.
    fun v(key: String): String = data[key] ?: "—"

    // Light level below 2 is treated as night
    val isNight = data["/Meteo/light"]?.trim()?.replace(',', '.')?.toDoubleOrNull()?.let { it < 2.0 } ?: false

    // Children of this Box draw in order: the background crossfade, then the scrolling content,
    // then the menu button, scrim and menu, then any open dialog. Moving a block changes what
    // covers what.
    Box(modifier = modifier.fillMaxSize()) {
        // When light is missing or unparsable, isNight is false and the day colour is used. A
        // change of isNight cross-fades the two colours over 600 ms.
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

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Sets an 18 sp default line height for the texts below; the title overrides it with
            // 30 sp.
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

                // Used as a value, so this when must cover every ConnState, and a new state needs
                // a branch here. Any state other than CONNECTED is coloured red below.
                val statusText = when (connState) {
                    ConnState.CONNECTED -> "Подключено к серверу"
                    ConnState.CONNECTING -> "Соединение..."
                    ConnState.DISCONNECTED -> "Нет соединения с сервером"
                }
                Text(
                    text = statusText,
                    color = if (connState == ConnState.CONNECTED) textYellow else Color(0xFFFF5252),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = todayRu(),
                    color = textYellow,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Bold
                )

                // Parsed like light: surrounding spaces are trimmed and a decimal comma becomes a
                // dot, so "-3,5" reads as -3.5.
                val temp = data["/Meteo/dsw1"]?.trim()?.replace(',', '.')?.toDoubleOrNull()
                // Branches are checked top down, so each bound is inclusive from below. 0.0 gives
                // "⛅", -3.5 gives "🌥", -25.0 gives "❄❄" and -25.1 gives "🥶". An unparsable value
                // gives "", which InfoCard hides as blank.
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

                InfoCard("ТЕМПЕРАТУРА", tempIcon, onClick = { showTemperature = true }) {
                    Text(
                        text = "${v("/Meteo/dsw1")} °C",
                        color = textWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                InfoCard("ГОРА", onClick = { showGora = true }) {
                    Text(
                        text = "${v("/Meteo/dsw2")} °C",
                        color = textWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // No onClick, so this card is not clickable.
                InfoCard("ОСВЕЩЕНИЕ") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = v("/Meteo/light"),
                            color = textWhite,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Uses the same parsed light value as the background, so the moon appears
                        // exactly when the night colour is shown.
                        if (isNight) {
                            Spacer(Modifier.weight(1f))
                            Text(text = "🌙", fontSize = 22.sp)
                        }
                    }
                }

                InfoCard("ДАВЛЕНИЕ", onClick = { showPressure = true }) {
                    Text(
                        text = v("/Meteo/pressure"),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    text = "ESP8266: " + v("/user1/timedate"),
                    modifier = Modifier.padding(top = 2.dp),
                    color = textYellow,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The menu glyph turns from 0 to 90 degrees over 250 ms while the menu is open.
        val menuRotation by animateFloatAsState(
            targetValue = if (showMenu) 90f else 0f,
            animationSpec = tween(250),
            label = "menuRotation"
        )

        // The button toggles the menu and stays reachable above the scrolled content.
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

        // The transition state survives recomposition, and its target is reassigned from showMenu
        // on every pass. The scrim and the menu share this one state, so they fade in and out
        // together.
        val menuState = remember { MutableTransitionState(false) }
        menuState.targetState = showMenu

        // The exit fade leaves currentState true until it finishes. The scrim and menu therefore
        // stay composed while fading out and are removed only once both states are false.
        if (menuState.currentState || menuState.targetState) {
            Box(Modifier.fillMaxSize()) {
                // Scrim behind the menu; tapping it closes the menu
                AnimatedVisibility(
                    visibleState = menuState,
                    enter = fadeIn(tween(150)),
                    exit = fadeOut(tween(150))
                ) {
                    // The scrim is composed before MeteoMenu, so the menu sits above it. A tap
                    // anywhere outside the menu reaches the scrim and closes the menu.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0x66000000))
                            .clickable { showMenu = false }
                    )
                }

                // Each item closes the menu before raising its own dialog flag, so the menu fades
                // out while the dialog opens.
                MeteoMenu(
                    expanded = menuState,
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

        // Each dialog clears only its own flag on dismiss.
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
    // When onClick is null the card gets a plain Modifier, so it has no click handling at all.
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
            val titleBrush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFE3FFEF),
                    Color(0xFF4FA37A)
                )
            )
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
                // A null, empty or whitespace-only value is not drawn; the spacer then just fills
                // the row.
                if (!value.isNullOrBlank()) {
                    Text(
                        text = value,
                        fontSize = 24.sp,
                        color = Color.White
                    )
                }
            }
            // Caller content goes below the title row, 2 dp apart.
            content()
        }
    }
}

@Composable
private fun AboutDialog(version: String, onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    // version comes from the caller and is "—" when unavailable. The column scrolls in case the
    // text exceeds the dialog height.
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

@Composable
private fun ApatityDialog(onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("О КА") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Метеонаблюдения ведутся на КА \'ИКЕМ\' в городе Апатиты, Мурманской области")
                Text("Используется DAVIS-VANTAGE-PRO-2 + Погода цифровF001, для передачи данных используется приёмник Ambient")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

@Composable
private fun KandalakshaDialog(onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("О КА") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Метеонаблюдения ведутся на КА \'KANDALAKSHA\' в городе Кандалакша, Мурманской области")
                Text("Используется METEOSCOP-M v4.14 + самодельный энкодер, метеостанция км4, для передачи данных используется приёмник Ambient")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

@Composable
private fun MurmanskDialog(onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("О КА") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Метеонаблюдения ведутся на КА \'ULTRAFIX\' в городе Мурманск, Мурманской области")
                Text("Используется ICP-MIKROMETAM-2V18 + Метеоточка, для передачи данных используется приёмник Ambient")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

@Composable
private fun Murmansk2Dialog(onDismiss: () -> Unit) {
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("О КА") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Метеонаблюдения ведутся на КА \'ULTRAFIX\' в городе Мурманск, Мурманской области")
                Text("Используется АГГ970С-m.P3 + метеостанция самодельная, используется arduino ESP8266")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}

@Composable
private fun PressureGraphDialog(onDismiss: () -> Unit) {
    // Only surface and onSurface from the current scheme are used, for the dialog background,
    // texts and button.
    val dark = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Графика атмосферного давления") },
        text = {
            val context = LocalContext.current
            val url = "https://meteo.example/_0/fonv/f1_black1.php"
            val bitmap = remember(url) {
                // Any failure yields null and falls through to the Coil request below for the same
                // url: a bad url, a timeout, an HTTP error stream or an exception while decoding.
                // BitmapFactory.decodeStream also returns null for data it cannot decode, which
                // takes the same path.
                runCatching {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    // Both timeouts are 10 000 ms. readTimeout limits each blocking read, not the
                    // whole download.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.useCaches = true
                    connection.defaultUseCaches = true
                    // Asks the server to close the connection after this response instead of
                    // keeping it open.
                    connection.addRequestProperty("Connection", "close")
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            val request = remember(url, context.applicationContext) {
                // Built with the application context and remembered per url, so recomposition
                // reuses the same request.
                ImageRequest.Builder(context.applicationContext)
                    .data(url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A directly fetched bitmap takes priority, and Coil is used only when it is null.
                // aspectRatio(1.6f) makes the height width / 1.6, e.g. 320 dp wide gives 200 dp
                // tall.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Pressure graph",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.6f)
                    )
                } else {
                    // onError only logs. No placeholder or error image is set, so a failed load
                    // leaves the reserved area blank.
                    AsyncImage(
                        model = request,
                        imageLoader = appImageLoader(context),
                        contentDescription = "Pressure graph",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
                        onError = { state ->
                            android.util.Log.e(
                                "WeatherScreen",
                                "Pressure image error: ${state.result.throwable}"
                            )
                        }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = dark.onSurface)
            ) { Text("OK") }
        },
        containerColor = dark.surface,
        titleContentColor = dark.onSurface,
        textContentColor = dark.onSurface
    )
}

@Composable
private fun TemperatureGraphDialog(onDismiss: () -> Unit) {
    val dark = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Графика температура") },
        text = {
            val context = LocalContext.current
            val url = "https://meteo.example/_0/fonv/f2_black1.php"
            val bitmap = remember(url) {
                // Same fetch-then-fallback scheme as the pressure dialog: any failure or
                // undecodable body gives null and the Coil request below.
                runCatching {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.useCaches = true
                    connection.defaultUseCaches = true
                    connection.addRequestProperty("Connection", "close")
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            val request = remember(url, context.applicationContext) {
                ImageRequest.Builder(context.applicationContext)
                    .data(url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Same rule as the pressure graph: the direct bitmap wins, otherwise Coil loads
                // the url.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Temperature graph",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.6f)
                    )
                } else {
                    AsyncImage(
                        model = request,
                        imageLoader = appImageLoader(context),
                        contentDescription = "Temperature graph",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
                        onError = { state ->
                            android.util.Log.e(
                                "WeatherScreen",
                                "Temperature image error: ${state.result.throwable}"
                            )
                        }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = dark.onSurface)
            ) { Text("OK") }
        },
        containerColor = dark.surface,
        titleContentColor = dark.onSurface,
        textContentColor = dark.onSurface
    )
}

@Composable
private fun GoraGraphDialog(onDismiss: () -> Unit) {
    val dark = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Графика горы") },
        text = {
            val context = LocalContext.current
            val url = "https://meteo.example/_0/fonv/f3_black1.php?a=1&?v=2"
            var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(url) {
                // The fetch runs on Dispatchers.IO inside an effect keyed on url. The effect is
                // cancelled if the dialog leaves composition before it finishes.
                bitmap = withContext(Dispatchers.IO) {
                    runCatching {
                        val connection = URL(url).openConnection() as HttpURLConnection
                        // Timeouts here are 30 000 ms, three times the other graph dialogs.
                        connection.connectTimeout = 30000
                        connection.readTimeout = 30000
                        connection.useCaches = true
                        connection.defaultUseCaches = true
                        connection.inputStream.use { BitmapFactory.decodeStream(it) }
                    }.getOrNull()
                }
            }
            val request = remember(url, context.applicationContext, bitmap) {
                // bitmap is a remember key, so when the fetch succeeds the request is rebuilt with
                // the Bitmap as data. Until then, or if the fetch fails, Coil loads the url
                // itself.
                ImageRequest.Builder(context.applicationContext)
                    .data(if (bitmap != null) bitmap else url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Unlike the other graph dialogs, this always renders through AsyncImage; only the
                // request's data changes.
                AsyncImage(
                    model = request,
                    imageLoader = appImageLoader(context),
                    contentDescription = "Gora graph",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
                    onError = { state ->
                        android.util.Log.e("WeatherScreen", "Gora image error: ${state.result.throwable}")
                    }
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = dark.onSurface)
            ) { Text("OK") }
        },
        containerColor = dark.surface,
        titleContentColor = dark.onSurface,
        textContentColor = dark.onSurface
    )
}

@Composable
private fun MeteoMenu(
    expanded: MutableTransitionState<Boolean>,
    onAbout: () -> Unit,
    onApatity: () -> Unit,
    onKandalaksha: () -> Unit,
    onMurmansk: () -> Unit,
    onMurmansk2: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isVisible = remember { MutableTransitionState(false) }
    if (isVisible.currentState != isVisible.targetState && isVisible.targetState == expanded.targetState
    ) {
        expanded.targetState = isVisible.targetState
    }
    val divider = Color(0xFF2E2E2E)

    val menuWidth = 230.dp
    val darkGray = Color(0xFF1E1E1E)
    val lightGray = Color(0xFF3A3A3A)
    val verticalPadding = 4.dp

    val connectorColor = Color(0xFF1B1B1B)
    val connectorHeight = 16.dp

    Column(
        modifier = modifier
            .width(menuWidth)
            .padding(vertical = verticalPadding)
            .fadeInOutWithin(expanded, 150, 150)
    ) {

        // Connector strip above the items, rounded only at the bottom. clip comes first so the
        // fill follows the shape. background comes after border in the chain, so the border is
        // drawn over the fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(connectorHeight)
                .clip(
                    RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = 0.dp,
                        bottomStart = 16.dp,
                        bottomEnd = 16.dp
                    )
                )
                .border(
                    1.dp,
                    Brush.verticalGradient(listOf(darkGray, lightGray)),
                    RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = 0.dp,
                        bottomStart = 16.dp,
                        bottomEnd = 16.dp
                    )
                )
                .background(connectorColor)
        )
        // The outer 2 dp padding sits outside clickable, so the press highlight is inset and a 2
        // dp band of divider colour separates neighbouring items. The inner 14 × 6 dp padding is
        // inside clickable and counts as touch area.
        Box(
            Modifier
                .fillMaxWidth()
                .background(divider)
                .padding(horizontal = 2.dp, vertical = verticalPadding / 2)
                .clickable { onAbout() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text("О программе", color = Color.White)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .background(divider)
                .padding(horizontal = 2.dp, vertical = verticalPadding / 2)
                .clickable { onApatity() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text("О КА 'ИКЕМ'", color = Color.White)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .background(divider)
                .padding(horizontal = 2.dp, vertical = verticalPadding / 2)
                .clickable { onKandalaksha() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text("О КА 'KANDALAKSHA'", color = Color.White)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .background(divider)
                .padding(horizontal = 2.dp, vertical = verticalPadding / 2)
                .clickable { onMurmansk() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            Text("О КА 'ULTRAFIX'", color = Color.White)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .background(divider)
                .padding(horizontal = 2.dp, vertical = verticalPadding / 2)
                .clickable { onMurmansk2() }
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            // This label opens Murmansk2Dialog.
            Text("О КА 'DOMASHNAYA'", color = Color.White)
        }
    }
}
