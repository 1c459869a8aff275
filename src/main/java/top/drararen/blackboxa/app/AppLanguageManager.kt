/*
 * Keeps the app language in private SharedPreferences and applies it as the AppCompatDelegate
 * application locales. initialize reapplies the stored tag at startup, and setLanguage stores and
 * applies a new one. Both accept only tags from the supported set and fall back to pt-BR
 * otherwise.
 */
package top.drararen.blackboxa.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object AppLanguageManager {
    const val DEFAULT_LANGUAGE = "pt-BR"

    private const val PREFS = "reuse_language"
    private const val KEY_LANGUAGE = "language_tag"
    private val supportedLanguages = setOf("pt-BR", "en", "es")

    fun initialize(context: Context) {
        applyLanguage(savedLanguage(context))
    }

    fun savedLanguage(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE)
        // A stored tag outside the supported set, for example "fr", reads back as pt-BR.
        return saved?.takeIf { it in supportedLanguages } ?: DEFAULT_LANGUAGE
    }

    fun setLanguage(context: Context, languageTag: String) {
        val safeLanguage = languageTag.takeIf { it in supportedLanguages } ?: DEFAULT_LANGUAGE
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, safeLanguage)
            .apply()
        applyLanguage(safeLanguage)
    }

    private fun applyLanguage(languageTag: String) {
        val locales = LocaleListCompat.forLanguageTags(languageTag)
        // Skipping an unchanged locale list avoids a needless setApplicationLocales call, which
        // can recreate activities.
        if (AppCompatDelegate.getApplicationLocales() != locales) {
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }
}
