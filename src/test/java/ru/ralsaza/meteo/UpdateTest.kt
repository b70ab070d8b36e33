/*
 * Follows the update flow through MainActivity. The server offers MeteoInformer-1.11.apk, which
 * holds 100 000 bytes. The first test covers the install-permission prompt, the download and the
 * installer intent. The second covers a failed download. Rule order 0 starts the server before the
 * activity, so the activity's update check finds it running.
 */
package ru.ralsaza.meteo

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val folder = Files.createTempDirectory("updates").toFile()
    private val apk = File(folder, "MeteoInformer-1.11.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }

    @get:Rule(order = 0)
    val server = updateServer(folder)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Drains the activity's started intents until one has the given action; intents with other
     * actions are consumed and dropped.
     */
    private fun waitForStarted(action: String): Intent {
        var found: Intent? = null
        rule.waitUntil(10_000) {
            found = generateSequence { shadowOf(rule.activity).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    @Test
    fun updateAsksForInstallPermissionThenDownloadsAndOpensTheInstaller() {
        val activity = rule.activity
        // Robolectric keeps this flag from test to test.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        waitForText("Доступна новая версия 1.11")
        rule.onNodeWithText("Обновить").performClick()
        waitForStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Leaving and re-entering RESUMED acts as a return from the settings screen, after which
        // the test expects the install to proceed with the permission now granted.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        val install = waitForStarted(Intent.ACTION_VIEW)

        val uri = Uri.parse("content://ru.ralsaza.meteo.fileprovider/updates/MeteoInformer-1.11.apk")
        assertEquals(uri, install.data)
        // The download is expected in cacheDir/updates, and the content URI must return the same
        // bytes.
        assertArrayEquals(apk.readBytes(), File(activity.cacheDir, "updates/MeteoInformer-1.11.apk").readBytes())
        assertArrayEquals(apk.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun failedDownloadShowsTheErrorAndLaterCloses() {
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Доступна новая версия 1.11")
        // Deleting the APK after the offer has been read makes its download return 404.
        apk.delete()
        rule.onNodeWithText("Обновить").performClick()
        waitForText("Ошибка загрузки: HTTP 404")
        rule.onNodeWithText("Позже").performClick()
        rule.waitForIdle()
        // "Позже" closes the offer along with the error.
        rule.onNodeWithText("Обновить").assertDoesNotExist()
    }
}
