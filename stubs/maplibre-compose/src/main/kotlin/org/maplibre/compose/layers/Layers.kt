// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.layers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.maplibre.compose.expressions.ast.Expression
import org.maplibre.compose.expressions.dsl.const
import org.maplibre.compose.expressions.dsl.offset
import org.maplibre.compose.expressions.value.BooleanValue
import org.maplibre.compose.expressions.value.ColorValue
import org.maplibre.compose.expressions.value.DpValue
import org.maplibre.compose.expressions.value.FormattedValue
import org.maplibre.compose.expressions.value.ListValue
import org.maplibre.compose.expressions.value.StringValue
import org.maplibre.compose.expressions.value.TextUnitOffsetValue
import org.maplibre.compose.expressions.value.TextUnitValue
import org.maplibre.compose.map.StandInMap
import org.maplibre.compose.sources.Source
import org.maplibre.compose.util.FeaturesClickHandler

/** Not in the library: what a layer was given, kept in [StandInMap.layers] while it is composed. */
data class StandInLayer(
    val id: String,
    val type: String,
    val source: Source,
    val filter: Expression<BooleanValue>?,
    val visible: Boolean,
    val paint: Map<String, Expression<*>>,
    val onClick: FeaturesClickHandler?,
)

/**
 * Unlike the library's layers, which add a style layer that the map draws, filters and shows or
 * hides and whose onClick the map calls with the clicked features, these draw nothing and never
 * call onClick: the arguments are only recorded while the layer is composed, and the entry is
 * dropped when it leaves composition.
 */
@Composable
private fun KeepLayer(layer: StandInLayer) {
    SideEffect { StandInMap.layers[layer.id] = layer }
    DisposableEffect(layer.id) { onDispose { StandInMap.layers.remove(layer.id) } }
}

@Composable
fun CircleLayer(
    id: String,
    source: Source,
    filter: Expression<BooleanValue>? = null,
    visible: Boolean = true,
    color: Expression<ColorValue> = const(Color.Black),
    radius: Expression<DpValue> = const(5.dp),
    strokeColor: Expression<ColorValue> = const(Color.Black),
    strokeWidth: Expression<DpValue> = const(0.dp),
    onClick: FeaturesClickHandler? = null,
) = KeepLayer(
    StandInLayer(
        id, "circle", source, filter, visible,
        mapOf("color" to color, "radius" to radius, "strokeColor" to strokeColor, "strokeWidth" to strokeWidth),
        onClick,
    ),
)

@Composable
fun SymbolLayer(
    id: String,
    source: Source,
    filter: Expression<BooleanValue>? = null,
    visible: Boolean = true,
    textField: Expression<FormattedValue>? = null,
    textFont: Expression<ListValue<StringValue>> = const(listOf("Open Sans Regular")),
    textSize: Expression<TextUnitValue> = const(1.em),
    textColor: Expression<ColorValue> = const(Color.Black),
    textOffset: Expression<TextUnitOffsetValue> = offset(0.em, 0.em),
    onClick: FeaturesClickHandler? = null,
) = KeepLayer(
    StandInLayer(
        id, "symbol", source, filter, visible,
        listOfNotNull(
            textField?.let { "textField" to it }, "textFont" to textFont, "textSize" to textSize,
            "textColor" to textColor, "textOffset" to textOffset,
        ).toMap(),
        onClick,
    ),
)
