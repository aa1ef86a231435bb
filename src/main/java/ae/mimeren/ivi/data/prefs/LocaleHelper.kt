package ae.mimeren.ivi.data.prefs

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Switches the app's language and, with it, the layout direction.
 */
object LocaleHelper {
    /** The activity on screen; apply recreates it so that it picks up the new locale. */
    var activity: WeakReference<Activity>? = null

    fun apply(tag: String) {
        val locale = Locale.forLanguageTag(tag)
        if (locale == Locale.getDefault()) return
        Locale.setDefault(locale)
        activity?.get()?.recreate()
    }

    /** [base] with the current locale, for an activity's attachBaseContext. */
    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.getDefault())
        return base.createConfigurationContext(config)
    }
}
