// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.expressions.dsl

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import org.maplibre.compose.expressions.ast.Expression
import org.maplibre.compose.expressions.value.BooleanValue
import org.maplibre.compose.expressions.value.ColorValue
import org.maplibre.compose.expressions.value.DpValue
import org.maplibre.compose.expressions.value.ExpressionValue
import org.maplibre.compose.expressions.value.FormattedValue
import org.maplibre.compose.expressions.value.ListValue
import org.maplibre.compose.expressions.value.StringValue
import org.maplibre.compose.expressions.value.TextUnitOffsetValue
import org.maplibre.compose.expressions.value.TextUnitValue

/**
 * Unlike maplibre-compose, which turns these expressions into style expressions for the native map
 * renderer, each builder here only records an operator name and its raw Kotlin arguments.
 */
fun const(value: Color): Expression<ColorValue> = Expression("literal", listOf(value))
fun const(value: Dp): Expression<DpValue> = Expression("literal", listOf(value))
fun const(value: TextUnit): Expression<TextUnitValue> = Expression("literal", listOf(value))
fun const(value: List<String>): Expression<ListValue<StringValue>> = Expression("literal", listOf(value))

/** Reads the properties of the feature being drawn. */
object FeatureExpressions {
    fun has(key: String): Expression<BooleanValue> = Expression("has", listOf(key))
    fun get(key: String): Expression<ExpressionValue> = Expression("get", listOf(key))
}

val feature: FeatureExpressions = FeatureExpressions

fun Expression<*>.asString(): Expression<StringValue> = Expression("to-string", listOf(this))

data class FormatSpan(val value: Expression<StringValue>)

fun span(value: Expression<StringValue>): FormatSpan = FormatSpan(value)

fun format(vararg spans: FormatSpan): Expression<FormattedValue> = Expression("format", spans.toList())

fun offset(x: TextUnit, y: TextUnit): Expression<TextUnitOffsetValue> = Expression("literal", listOf(x, y))
