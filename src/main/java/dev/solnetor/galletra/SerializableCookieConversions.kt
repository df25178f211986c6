/*
 * Converts between Ktor's Cookie and the stored SerializableCookie, field by field. The encoding
 * enum travels as its name, and the expiry date travels as its millisecond timestamp, so the
 * values survive a JSON round trip unchanged.
 */
package dev.solnetor.galletra

import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.util.date.GMTDate

fun Cookie.toSerializable(): SerializableCookie {
    // A missing Max-Age is stored as null, so it comes back missing after a reload.
    return SerializableCookie(
        name = name,
        value = value,
        encoding = encoding.name,
        maxAge = maxAge,
        expires = expires?.timestamp,
        domain = domain,
        path = path,
        secure = secure,
        httpOnly = httpOnly,
        extensions = extensions
    )
}

fun SerializableCookie.toCookie(): Cookie {
    return Cookie(
        name = name,
        value = value,
        encoding = CookieEncoding.valueOf(encoding),
        maxAge = maxAge,
        expires = expires?.let { GMTDate(it) },
        domain = domain,
        path = path,
        secure = secure,
        httpOnly = httpOnly,
        extensions = extensions
    )
}
