/*
 * Fixed language tags the onboarding picker reports through onSelect.
 */
package ae.mimeren.ivi.ui.onboarding

object LocaleHelperTag {
    const val ENGLISH = "en"
    const val ARABIC = "ar"
}
