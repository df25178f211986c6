/*
 * Builds Coil network fetcher factories that use a Ktor HttpClient. Every overload forwards to
 * NetworkFetcher.Factory and passes a lambda that wraps the client with asNetworkClient. The
 * overloads differ in how the client arrives: created by default, passed as an instance, or built
 * by a lambda. They also differ in which cache, connectivity and concurrency settings they pass
 * on. All of them share the JVM name factory, so Java callers tell them apart only by parameter
 * list.
 */
@file:JvmName("KtorNetworkFetcher")

package coil3.network.ktor3

import android.content.Context

import coil3.network.CacheStrategy
import coil3.network.ConcurrentRequestStrategy
import coil3.network.ConnectivityChecker
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.network.ktor3.internal.KtorNetworkClient

import io.ktor.client.HttpClient

import kotlin.DeprecationLevel

/**
 * The HttpClient is built inside the lambda, so it is only created when the factory invokes
 * networkClient.
 */
@JvmName("factory")
public fun KtorNetworkFetcherFactory(): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { HttpClient().asNetworkClient() },
)

/**
 * HIDDEN keeps this signature in binaries for existing callers but makes it impossible to call
 * from source.
 */
@Deprecated(
    message = "Kept for binary compatibility.",
    level = DeprecationLevel.HIDDEN,
)
@Suppress("UNUSED")
@JvmName("factory")
public fun KtorNetworkFetcherFactory(
    httpClient: HttpClient,
): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { httpClient.asNetworkClient() },
)

/**
 * The given client is captured, so every invocation of networkClient wraps that same instance.
 */
@JvmName("factory")
public fun KtorNetworkFetcherFactory(
    httpClient: HttpClient,
    concurrentRequestStrategy: ConcurrentRequestStrategy = ConcurrentRequestStrategy.UNCOORDINATED,
): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { httpClient.asNetworkClient() },
    concurrentRequestStrategy = { concurrentRequestStrategy },
)

/**
 * Passing a lambda defers building the client until the factory asks for it.
 */
@JvmName("factory")
public fun KtorNetworkFetcherFactory(
    httpClient: () -> HttpClient,
): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { httpClient().asNetworkClient() },
)

@Deprecated(
    message = "Kept for binary compatibility.",
    level = DeprecationLevel.HIDDEN,
)
@Suppress("UNUSED")
@JvmName("factory")
public fun KtorNetworkFetcherFactory(
    httpClient: () -> HttpClient = { HttpClient() },
    cacheStrategy: () -> CacheStrategy = { CacheStrategy.DEFAULT },
    connectivityChecker: (Context) -> ConnectivityChecker = ::ConnectivityChecker,
): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { httpClient().asNetworkClient() },
    cacheStrategy = cacheStrategy,
    connectivityChecker = connectivityChecker,
)

@JvmName("factory")
public fun KtorNetworkFetcherFactory(
    httpClient: () -> HttpClient = { HttpClient() },
    cacheStrategy: () -> CacheStrategy = { CacheStrategy.DEFAULT },
    connectivityChecker: (Context) -> ConnectivityChecker = ::ConnectivityChecker,
    concurrentRequestStrategy: () -> ConcurrentRequestStrategy = { ConcurrentRequestStrategy.UNCOORDINATED },
): NetworkFetcher.Factory = NetworkFetcher.Factory(
    networkClient = { httpClient().asNetworkClient() },
    cacheStrategy = cacheStrategy,
    connectivityChecker = connectivityChecker,
    concurrentRequestStrategy = concurrentRequestStrategy,
)

/**
 * Adapts any HttpClient to Coil's NetworkClient interface by wrapping it in KtorNetworkClient.
 */
public fun HttpClient.asNetworkClient(): NetworkClient = KtorNetworkClient(this)
