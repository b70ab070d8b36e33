package ru.ralsaza.meteo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The README's start command, not a test: Robolectric hosts MainActivity against the broker on
 * 127.0.0.1 and the update stand-in serving -Dupdates.dir, then prints every text on the screen.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class LaunchApp {
    @get:Rule(order = 0)
    val server = updateServer(File(System.getProperty("updates.dir") ?: "target/updates").apply { mkdirs() })

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitUntil(10_000) { MqttManager.state.value != ConnState.CONNECTING }
        Thread.sleep(2_000) // retained readings and the update check arrive meanwhile
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
    }
}
