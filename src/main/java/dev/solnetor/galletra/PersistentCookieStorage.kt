/*
 * Keeps a Ktor client's cookies in an in-memory list and mirrors that list as JSON under one
 * settings key. The constructor loads the saved list once. addCookie fills in a missing domain and
 * path, then replaces any entry with the same name, domain and path. get returns the cookies that
 * pass the expiry, domain, path and secure-scheme checks, and prunes expired ones. Each change to
 * the list is followed by save() while the list's lock is still held, and cookies move to and from
 * storage through toSerializable and toCookie.
 */
package dev.solnetor.galletra

import com.russhwolf.settings.Settings

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.http.isSecure
import io.ktor.util.date.GMTDate

import java.util.Locale

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PersistentCookieStorage(private val settings: Settings) : CookiesStorage {
    private val key = "cookies_store"
    private val json = Json { ignoreUnknownKeys = true }
    // In memory cache
    private val cookies = mutableListOf<SerializableCookie>()

    init {
        // An absent key yields an empty string and leaves the list empty. A decoding failure is
        // logged and also leaves it empty, so construction never throws on bad stored data.
        val saved = settings.getString(key, "")
        if (saved.isNotEmpty()) {
            try {
                cookies.addAll(json.decodeFromString<List<SerializableCookie>>(saved))
            } catch (e: Exception) {
                 println("Failed to load cookies: $e")
            }
        }
    }

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        // Ensure domain is set
        var cookieToStore = cookie
        if (cookieToStore.domain == null) {
             // A cookie without Domain is tied to the exact request host, so a host of
             // a.example.com stores domain a.example.com.
             cookieToStore = cookieToStore.copy(domain = requestUrl.host)
        } else if (!domainMatchesHost(cookieToStore.domain!!, requestUrl.host)) {
             // Ignore cookies set for a domain the request host does not belong to
             return
        }
        // Ensure path is set
        if (cookieToStore.path == null) {
             cookieToStore = cookieToStore.copy(path = "/")
        }

        // Requests run concurrently, so each change and each read holds the list's lock.
        synchronized(cookies) {
            // Remove existing cookie with same name/domain/path
            cookies.removeAll { 
                // All three fields are compared as exact strings, so a new cookie overwrites only
                // an entry with identical name, domain and path.
                it.name == cookieToStore.name && 
                it.domain == cookieToStore.domain && 
                it.path == cookieToStore.path 
            }

            // Add new cookie if not expired
            if (cookieToStore.maxAge != 0) { // 0 max-age usually means delete
                 // With Max-Age 0, the removeAll above has already dropped the old entry and
                 // nothing is re-added, which deletes the cookie. A null Max-Age is not 0, so that
                 // cookie is kept.
                 cookies.add(cookieToStore.toSerializable())
            }
        
            save()
        }
    }

    override suspend fun get(requestUrl: Url): List<Cookie> {
        // This is the current time in milliseconds, the same unit as the stored expires
        // timestamps.
        val now = GMTDate().timestamp
        val found = mutableListOf<Cookie>()
        val expired = mutableListOf<SerializableCookie>()

        synchronized(cookies) {
            for (sc in cookies) {
                val c = sc.toCookie()
            
                // Check expiration
                if (c.expires != null && c.expires!!.timestamp < now) {
                    // Expired entries are collected and removed after the loop, because removing
                    // from the list while iterating over it would throw
                    // ConcurrentModificationException.
                    expired.add(sc)
                    continue
                }

                if (c.matches(requestUrl)) {
                    found.add(c)
                }
            }
        
            if (expired.isNotEmpty()) {
                cookies.removeAll(expired)
                // The JSON is rewritten only when something was pruned.
                save()
            }

            return found
        }
    }

    override fun close() {
        // No-op
    }
    
    /**
     * The whole list is rewritten each time, and every caller holds the list's lock.
     */
    private fun save() {
        settings.putString(key, json.encodeToString(cookies))
    }

    private fun domainMatchesHost(cookieDomain: String, host: String): Boolean {
        // The leading dot is stripped, so ".example.com" and "example.com" both accept example.com
        // and any subdomain. An empty result is rejected just below.
        val d = cookieDomain.lowercase(Locale.ROOT).removePrefix(".")
        val h = host.lowercase(Locale.ROOT)
        if (d.isEmpty()) return false
        // Requiring the dot before the suffix stops "badexample.com" from matching "example.com".
        return h == d || h.endsWith(".$d")
    }
    
    private fun Cookie.matches(requestUrl: Url): Boolean {
        // A cookie without a domain never matches. addCookie always sets one.
        val cDomain = domain?.lowercase(Locale.ROOT) ?: return false
        val cPath = path ?: "/"
        val reqHost = requestUrl.host.lowercase(Locale.ROOT)
        val reqPath = requestUrl.encodedPath
        
        // Domain match
        val domainMatch = if (cDomain.startsWith(".")) {
            // For example, ".example.com" matches both "a.example.com" and "example.com".
            reqHost.endsWith(cDomain) || reqHost == cDomain.removePrefix(".")
        } else {
            reqHost == cDomain || reqHost.endsWith(".$cDomain")
        }
        if (!domainMatch) return false

        // Path match
        val pathMatch = reqPath.startsWith(cPath)
        // This is a plain prefix test: a cookie path of "/api" matches the request path "/api/v1".
        if (!pathMatch) return false
        
        // Secure
        if (secure && !requestUrl.protocol.isSecure()) return false
        
        return true
    }
}
