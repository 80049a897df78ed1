package live.tronix.tv.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app-language preference: one of the [SUPPORTED] base codes ("en"
 * default), persisted in SharedPreferences.
 *
 * [localized] builds a configuration context from the current preference on
 * every call and nothing is cached.
 */
object AppLanguage {
    const val DEFAULT = "en"
    val SUPPORTED = setOf("en", "es", "fr", "de", "ar")
    private const val PREFS = "tronix_i18n"
    private const val KEY_LANG = "lang"

    /** Lowercased base code if supported, else null. "fr-FR"/"fr_FR" → "fr". */
    fun normalize(lang: String?): String? {
        // Suffixes are cut at the first '-' or '_', so " ES_mx" becomes "es"; codes outside
        // [SUPPORTED] give null.
        val base = lang?.trim()?.lowercase()?.substringBefore('-')?.substringBefore('_')
        return base?.takeIf { it in SUPPORTED }
    }

    /**
     * An unsupported stored value, or any exception while reading, resolves to DEFAULT.
     */
    fun get(ctx: Context): String = try {
        normalize(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANG, null)) ?: DEFAULT
    } catch (_: Throwable) {
        DEFAULT
    }

    fun set(ctx: Context, lang: String) {
        // An unsupported code is stored as DEFAULT instead of being rejected.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, normalize(lang) ?: DEFAULT).apply()
    }

    /**
     * Context whose resources resolve lang-qualified strings in the user's
     * chosen language; falls back to [ctx] on failure.
     */
    fun localized(ctx: Context): Context = try {
        // Working on a copy leaves the resources of ctx itself unchanged.
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(Locale.forLanguageTag(get(ctx)))
        ctx.createConfigurationContext(config)
    } catch (_: Throwable) {
        ctx
    }

    /** Speech language tag for the chosen language. */
    fun speechTag(ctx: Context): String = when (get(ctx)) {
        "fr" -> "fr-FR"
        "es" -> "es-ES"
        "de" -> "de-DE"
        "ar" -> "ar-SA"
        else -> "en-US"
    }
}
