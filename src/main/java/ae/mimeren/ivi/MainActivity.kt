/*
 * Activity that wraps its base context in the current default locale, registers itself with
 * LocaleHelper so that a language change can recreate it, applies the saved language on a fresh
 * start, and hosts the Compose tree under DolphinTheme.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.data.prefs.LocaleHelper
import ae.mimeren.ivi.ui.onboarding.OnboardingGate
import ae.mimeren.ivi.ui.theme.DolphinTheme
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.activity = WeakReference(this)
        // On a fresh start the saved language is applied; a change recreates this activity in it.
        if (savedInstanceState == null) {
            DolphinApp.container(this).preferences.appLocaleBlocking()?.let(LocaleHelper::apply)
        }
        setContent { DolphinTheme { OnboardingGate() } }
    }

    override fun onDestroy() {
        // A recreated instance may register itself before the old one is destroyed, so only the
        // instance still held is cleared.
        if (LocaleHelper.activity?.get() === this) LocaleHelper.activity = null
        super.onDestroy()
    }
}
