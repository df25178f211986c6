/*
 * Holds the server base URL, stored under one settings key once init supplies a Settings store,
 * plus preset URL choices.
 */
package dev.solnetor.galletra

import com.russhwolf.settings.Settings

object Config {
    const val DEFAULT_URL = "https://server-one.example/api"

    val presetUrls: List<String> = listOf(
        DEFAULT_URL,
        "https://server-two.example",
        "http://localhost:8080",
        "http://localhost:8081",
        "http://10.0.2.2:8080",
    )

    private var settings: Settings? = null

    fun init(settings: Settings) {
        this.settings = settings
    }

    /**
     * Before init, reads fall back to DEFAULT_URL and writes are dropped.
     */
    var baseUrl: String
        get() = settings?.getStringOrNull("debug_base_url") ?: DEFAULT_URL
        set(value) { settings?.putString("debug_base_url", value) }
}
