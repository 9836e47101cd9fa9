/*
 * Returns the device default locale's language code, lowercased locale-independently.
 */
package de.zenrotra.alina.app

import java.util.Locale

internal object AppLocale {
    fun language(): String = Locale.getDefault().language.lowercase(Locale.ROOT)
}
