/*
 * Robolectric UI tests that start MainActivity on a phone-sized screen and drive it through the
 * Compose test rule. Readings reach the screen as real retained MQTT messages that publish() sends
 * to the test broker. Because they arrive asynchronously, each test waits with waitForText before
 * asserting on them. The last three tests check the activity itself: back handling, the
 * notification permission request and the keep-screen-on window flag.
 */
package ru.ralsaza.meteo

import android.Manifest
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen: the graph dialog is taller than Robolectric's default 470 dp.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until at least one node carries the text; with substring = true a
     * partial match also counts.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Local time minutesAgo minutes back, with no zone; e.g. iso(5) at 12:00 gives "…T11:55:00",
     * whose characters 11 to 16 are "11:55", as checked in the graph test.
     */
    private fun iso(minutesAgo: Int): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - minutesAgo * 60_000L))

    @Test
    fun startShowsTheScreen() {
        rule.onNodeWithText("Метео Инфо").assertIsDisplayed()
        rule.onNodeWithText(SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date())).assertExists()
        listOf("ТЕМПЕРАТУРА", "ГОРА", "ОСВЕЩЕНИЕ", "ДАВЛЕНИЕ").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("ESP8266: ", substring = true).assertExists()
    }

    @Test
    fun liveReadingsFillTheCards() {
        // The messages are retained, so they also reach an activity whose subscription completes
        // after publish returns.
        publish(
            "/Meteo/dsw1" to "-3,5", "/Meteo/light" to "1", "/Meteo/bmpp" to "748.5",
            "/ralsaza/davlnoch" to "746.0", "/n0call/voshod" to "Time: 09:15", "/n0call/zahod" to "15:45",
            "/n0call/gora/davlenie" to "741", "/n0call/gora/vlazhnost" to "45"
        )
        waitForText("Подключено к серверу")
        waitForText("-3,5 °C")
        rule.onNodeWithText("🌥").assertExists()
        rule.onNodeWithText("П-Зори: -3,5C", substring = true).assertExists()
        rule.onNodeWithText("🌙").assertExists()
        // Sunrise 09:15 and sunset 15:45 give 390 minutes, shown as 6ч 30м.
        rule.onNodeWithText("Световой день: 6ч 30м").assertExists()
        rule.onNodeWithText("Восход: Time: 09:15", substring = true).assertExists()
        // Current 748.5 minus the night value 746.0 gives the 2.50 rise.
        rule.onNodeWithText("От ночного: ↑ Растёт 2.50mm").assertExists()
        rule.onNodeWithText("▰".repeat(11) + "▱".repeat(4)).assertExists()
        rule.onNodeWithText("Влажность помещ.: 45%").assertExists()
        publish("/Meteo/dsw1" to "12")
        waitForText("12 °C")
        rule.onNodeWithText("☀").assertExists()
    }

    @Test
    fun menuOpensAboutAndStationDialogs() {
        publish("apatity_temperature" to "7.5", "apatity_humidity" to "")
        // Dismisses the dialog that is open at start, before the menu is used.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("⋮").performClick()
        listOf("Апатиты", "Кандалакша", "Мурманск", "Мурманск-2", "О программе").forEach { waitForText(it) }
        // A second tap on the menu button closes it again, so its entries disappear.
        rule.onNodeWithText("⋮").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Кандалакша").assertDoesNotExist()

        rule.onNodeWithText("⋮").performClick()
        waitForText("О программе")
        rule.onNodeWithText("О программе").performClick()
        rule.onNodeWithText("Версия: 1.10").assertExists()
        rule.onNodeWithText("Мурманская область").assertExists()
        rule.onNodeWithText("OK").performClick()

        rule.onNodeWithText("⋮").performClick()
        waitForText("Апатиты")
        rule.onNodeWithText("Апатиты").performClick()
        waitForText("Apatity")
        waitForText("Temperature: 7.5 °C")
        // The empty humidity payload published above is expected to show as "--".
        rule.onNodeWithText("Humidity: -- %").assertExists()
    }

    @Test
    fun graphsShowTheLogOrNoData() {
        publish(
            "/Meteo/dsw1/graf" to """[{"t":"${iso(120)}","p":-4},{"t":"${iso(60)}","p":-1.5},{"t":"${iso(5)}","p":-2}]""",
            "/Meteo/bmpp/graf" to """[{"t":"${iso(180)}","p":750},{"t":"${iso(90)}","p":751}]"""
        )
        rule.onNodeWithText("ТЕМПЕРАТУРА").performClick()
        waitForText("-2.0 °C")
        // The minimum −4 and maximum −1.5 come from the three points; Δ+2.0 is the last value −2
        // minus the first value −4.
        rule.onNodeWithText("24H: -4.0–-1.5  •  Δ+2.0").assertExists()
        rule.onNodeWithText(iso(5).substring(11, 16)).assertExists()
        rule.onNodeWithText("ЗАКРЫТЬ").performClick()

        rule.onNodeWithText("ДАВЛЕНИЕ").performClick()
        waitForText("ГРАФИК ДАВЛЕНИЯ")
        rule.onNodeWithText("НЕТ ДАННЫХ", substring = true).assertExists()
    }

    @Test
    fun whatsNewShowsOncePerVersion() {
        waitForText("WHAT'S NEW")
        changelogFor("1.10").forEach { rule.onNodeWithText(it).assertExists() }
        // recreate() builds a new activity, and the dialog must stay hidden for a version it has
        // already shown.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("WHAT'S NEW").assertDoesNotExist()
    }

    @Test
    fun backFinishesTheTask() {
        rule.activityRule.scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            // onActivity runs on the main thread, so isFinishing is read right after the back
            // dispatch.
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun notificationPermissionIsRequested() {
        rule.activityRule.scenario.onActivity {
            assertArrayEquals(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission.requestedPermissions
            )
        }
    }

    @Test
    fun screenIsKeptOn() {
        rule.activityRule.scenario.onActivity {
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
    }
}
