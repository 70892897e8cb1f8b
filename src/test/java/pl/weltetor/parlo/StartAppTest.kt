/*
 * Launches the app through the package's launch intent, prints the home screen texts and checks
 * those of a fresh start: no streak, one sentence for today, none of twelve known, a goal of 0/1,
 * and the start and settings buttons.
 */
package pl.weltetor.parlo

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as a device's launcher would and prints what its home screen shows. */
@RunWith(AndroidJUnit4::class)
class StartAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherOpensTheHomeScreenWithTheCorpusCounts() {
        val launch = Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)!!
        Device.start(launch).use {
            val texts = Device.screenTexts(compose)
            println(texts.joinToString("\n", "--- Parlo, home screen ---\n", "\n---"))
            assertTrue(texts.containsAll(listOf("Parlo", "Seria: 0 dni", "Na dziś: 1 zdań · poznane: 0/12",
                "Dzisiejszy cel nowych zdań: 0/1", "Zacznij sesję", "Ustawienia")))
        }
    }
}
