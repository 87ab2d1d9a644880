/*
 * Enumerates the app's pages, each pairing a German display title with a short symbol string as
 * its icon.
 */
package de.weltetix.chaosmanager.scanner

enum class AppPage(
    val title: String,
    val icon: String,
) {
    HOME("Start", "⌂"),
    SCAN("Scannen", "▦"),
    SEARCH("Suche", "⌕"),
    NEW_PRODUCT("Neuer Artikel", "+"),
    LABEL_CAPTURE("Etikett lesen", "▧"),
    LABEL_QUEUE("Textstapel", "☷"),
    INVENTORY("Bestand", "▤"),
    MORE("Mehr", "⋯"),
    /**
     * This icon is an emoji outside the Basic Multilingual Plane, so its Kotlin String length is
     * two chars.
     */
    CHAOS_KI("ChaosKI", "🤖"),
    TEAM_CHAT("Teamchat", "💬"),
    BOX("BOX verwalten", "▣"),
    PUTAWAY("Einlagerung", "⇢"),
    SETTINGS("Gerätestatus", "⚙"),
}
