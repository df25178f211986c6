// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.expressions.ast

import org.maplibre.compose.expressions.value.ExpressionValue

/** Keeps the operator and arguments it was built from; nothing evaluates it. */
data class Expression<out T : ExpressionValue>(val operator: String, val arguments: List<Any?>)
