/*
 * Hosts the weather screen, keeps the display awake, connects MqttManager and asks for
 * notification permission at start. On the first launch of a new version it shows that version's
 * changelog once. A background thread checks for an update, and a found update opens a dialog;
 * confirming downloads the APK into the cache updates folder on another thread and passes it to
 * the system installer. Without install permission it opens system settings, and onResume
 * continues the update once permission is granted.
 */
package ru.ralsaza.meteo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import ru.ralsaza.meteo.ui.theme.MeteoInformerTheme

class MainActivity : ComponentActivity() {

    /**
     * Compose state read by UpdateDialogs, so changing these fields on the UI thread redraws the
     * dialogs; a non-null pendingUpdate is what makes an update dialog appear.
     */
    private var pendingUpdate by mutableStateOf<UpdateChecker.UpdateInfo?>(null)
    private var downloading by mutableStateOf(false)
    private var progress by mutableStateOf(0f)
    private var updateError by mutableStateOf<String?>(null)
    private var whatsNew by mutableStateOf<List<String>?>(null)
    /**
     * Plain field, not state: it only marks that startUpdate sent the user to settings, so
     * onResume knows to retry.
     */
    private var awaitingInstallPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        MqttManager.connect()
        requestNotificationPermission()
        // Back = полностью выйти из приложения; задача убирается из недавних.
        onBackPressedDispatcher.addCallback(this) {
            finishAndRemoveTask()
        }
        checkWhatsNew()
        setContent {
            MeteoInformerTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    WeatherScreen(Modifier.padding(innerPadding))
                }
                // Placed after the Scaffold inside the theme so the dialogs draw over the weather
                // screen.
                UpdateDialogs()
                whatsNew?.let { entries ->
                    WhatsNewDialog(currentVersionName(), entries) { whatsNew = null }
                }
            }
        }
        checkForUpdates()
    }

    private fun currentVersionName(): String =
        try { packageManager.getPackageInfo(packageName, 0).versionName ?: "—" } catch (e: Exception) { "—" }

    /** После обновления показываем секцию changelog этой версии один раз при первом запуске. */
    private fun checkWhatsNew() {
        val version = currentVersionName()
        val prefs = getSharedPreferences("meteo", MODE_PRIVATE)
        // True on first install, when nothing is stored, and after any version change. The version
        // is saved before the dialog is shown, so the changelog is offered only once even if the
        // app closes early.
        if (prefs.getString("whats_new_version", null) != version) {
            prefs.edit().putString("whats_new_version", version).apply()
            whatsNew = changelogFor(version)
        }
    }

    override fun onResume() {
        super.onResume()
        // После выдачи разрешения "установка из этого источника" продолжаем обновление сами.
        if (awaitingInstallPermission && canInstall()) {
            awaitingInstallPermission = false
            pendingUpdate?.let { startUpdate(it) }
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    @Composable
    private fun UpdateDialogs() {
        val info = pendingUpdate ?: return
        if (downloading) {
            // Both handlers are empty, so the progress dialog cannot be dismissed while
            // downloading.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                title = { Text(getString(R.string.update_available_title)) },
                text = {
                    Column {
                        Text(getString(R.string.update_downloading))
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                        )
                    }
                }
            )
        } else {
            AlertDialog(
                onDismissRequest = { pendingUpdate = null },
                confirmButton = {
                    TextButton(onClick = { startUpdate(info) }) { Text(getString(R.string.update_btn)) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingUpdate = null }) { Text(getString(R.string.update_later)) }
                },
                title = { Text(getString(R.string.update_available_title)) },
                text = {
                    Text(
                        getString(R.string.update_available_msg, info.version) +
                            (updateError?.let { "\n\n" + getString(R.string.update_failed, it) } ?: "")
                    )
                }
            )
        }
    }

    private fun checkForUpdates() {
        Thread {
            val current = try {
                // Unlike currentVersionName there is no fallback: if the version is unknown, no
                // check is made.
                packageManager.getPackageInfo(packageName, 0).versionName ?: return@Thread
            } catch (e: Exception) {
                return@Thread
            }
            val info = try {
                UpdateChecker.check(current)
            } catch (e: Exception) {
                Log.w(TAG, "update check failed: ${e.message}")
                null
            }
            // A null result covers both "no update" and a failed check; in both cases no dialog
            // appears.
            if (info != null) runOnUiThread { pendingUpdate = info }
        }.start()
    }

    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    private fun startUpdate(info: UpdateChecker.UpdateInfo) {
        // Stops a second tap from starting a parallel download.
        if (downloading) return
        if (!canInstall()) {
            awaitingInstallPermission = true
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        val updatesDir = File(cacheDir, "updates")
        val target = File(updatesDir, "MeteoInformer-${info.version}.apk")
        // The file name is built from info.version; if that contains path parts such as "../x",
        // the canonical parent is no longer the updates folder and the update is aborted with the
        // "—" error.
        if (target.canonicalFile.parentFile != updatesDir.canonicalFile) {
            updateError = "—"
            return
        }
        updateError = null
        downloading = true
        progress = 0f
        updatesDir.mkdirs()
        Thread {
            try {
                // The progress callback runs on the worker thread, so each value is posted to the
                // UI thread for the progress bar, which expects 0 to 1.
                UpdateChecker.download(info.apkUrl, target) { p ->
                    runOnUiThread { progress = p }
                }
                runOnUiThread {
                    downloading = false
                    pendingUpdate = null
                    // pendingUpdate is cleared first so the dialog closes before the installer
                    // opens.
                    installApk(target)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    downloading = false
                    // pendingUpdate stays set, so the offer dialog returns with this error and the
                    // update button allows a retry.
                    updateError = e.message ?: "—"
                }
            }
        }.start()
    }

    private fun installApk(file: File) {
        // The content URI is built by hand from the package's fileprovider authority and the same
        // "updates" folder name used in startUpdate.
        val uri = Uri.Builder()
            .scheme("content")
            .authority("$packageName.fileprovider")
            .path("updates/" + file.name)
            .build()
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read the APK through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }

    companion object {
        private const val REQ_NOTIFICATIONS = 101
        private const val TAG = "MeteoUpdate"
    }
}
