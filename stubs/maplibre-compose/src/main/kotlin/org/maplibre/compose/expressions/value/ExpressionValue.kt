// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.expressions.value

/** Type markers of what an expression evaluates to. */
interface ExpressionValue
interface BooleanValue : ExpressionValue
interface StringValue : ExpressionValue
interface ColorValue : ExpressionValue
interface DpValue : ExpressionValue
interface TextUnitValue : ExpressionValue
interface TextUnitOffsetValue : ExpressionValue
interface FormattedValue : ExpressionValue
interface ListValue<out T : ExpressionValue> : ExpressionValue
