// Stand-in for maplibre-compose 0.12.1 (its native renderer cannot run on the JVM): only what the app calls.
package org.maplibre.compose.camera

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.coroutines.coroutineContext
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position

/** MapLibre's world is 512 dp wide at zoom 0. */
private const val TILE_SIZE = 512.0

/** Web-Mercator x, y in 0..1 (y grows southwards). */
private fun mercator(p: Position): Pair<Double, Double> {
    val lat = p.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
    return (p.longitude + 180) / 360 to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2
}

private fun unmercator(x: Double, y: Double): Position =
    Position(x * 360 - 180, atan(sinh(PI * (1 - 2 * y))) * 180 / PI)

@Composable
fun rememberCameraState(firstPosition: CameraPosition = CameraPosition()): CameraState =
    remember { CameraState(firstPosition) }

/** Holds the camera position and animates it; the projection exists once the map has been laid out. */
class CameraState(firstPosition: CameraPosition) {
    var position: CameraPosition by mutableStateOf(firstPosition)
    var isCameraMoving: Boolean by mutableStateOf(false)
        private set

    /** Size of the map surface, set by MaplibreMap when it is laid out. */
    internal var mapSize: DpSize? by mutableStateOf(null)
    private val mutex = MutatorMutex()

    val projection: CameraProjection?
        get() = mapSize?.let { CameraProjection(position, it) }

    /** A later animation cancels a running one; without a frame clock the position is set at once. */
    suspend fun animateTo(finalPosition: CameraPosition, duration: Duration = 300.milliseconds) {
        if (coroutineContext[MonotonicFrameClock] == null) {
            position = finalPosition
            return
        }
        mutex.mutate {
            val start = position
            isCameraMoving = true
            try {
                animate(0f, 1f, animationSpec = tween(duration.inWholeMilliseconds.toInt())) { f, _ ->
                    val t = f.toDouble()
                    fun mix(a: Double, b: Double) = a + (b - a) * t
                    position = finalPosition.copy(
                        target = Position(
                            mix(start.target.longitude, finalPosition.target.longitude),
                            mix(start.target.latitude, finalPosition.target.latitude),
                        ),
                        zoom = mix(start.zoom, finalPosition.zoom),
                        bearing = mix(start.bearing, finalPosition.bearing),
                        tilt = mix(start.tilt, finalPosition.tilt),
                    )
                }
                position = finalPosition
            } finally {
                isCameraMoving = false
            }
        }
    }

    /** Centres the box and picks the largest zoom that fits it inside the map less [padding]. */
    suspend fun animateTo(
        boundingBox: BoundingBox,
        bearing: Double = 0.0,
        tilt: Double = 0.0,
        padding: PaddingValues = PaddingValues(0.dp),
        duration: Duration = 300.milliseconds,
    ) {
        val (x1, y1) = mercator(Position(boundingBox.west, boundingBox.north))
        val (x2, y2) = mercator(Position(boundingBox.east, boundingBox.south))
        val size = mapSize
        val zoom = if (size == null) position.zoom else {
            val ltr = LayoutDirection.Ltr
            val w = (size.width - padding.calculateLeftPadding(ltr) - padding.calculateRightPadding(ltr)).value.coerceAtLeast(1f)
            val h = (size.height - padding.calculateTopPadding() - padding.calculateBottomPadding()).value.coerceAtLeast(1f)
            log2(min(w / ((x2 - x1) * TILE_SIZE), h / ((y2 - y1) * TILE_SIZE))).coerceIn(0.0, 22.0)
        }
        animateTo(CameraPosition(bearing, unmercator((x1 + x2) / 2, (y1 + y2) / 2), tilt, zoom), duration)
    }
}

/** Web-Mercator projection of [camera] onto a map surface of [size] (tilt is not drawn). */
class CameraProjection internal constructor(private val camera: CameraPosition, private val size: DpSize) {
    fun screenLocationFromPosition(position: Position): DpOffset {
        val scale = TILE_SIZE * 2.0.pow(camera.zoom)
        val (tx, ty) = mercator(camera.target)
        val (px, py) = mercator(position)
        val dx = (px - tx) * scale
        val dy = (py - ty) * scale
        val b = camera.bearing * PI / 180
        return DpOffset(
            (size.width.value / 2 + dx * cos(b) + dy * sin(b)).toFloat().dp,
            (size.height.value / 2 - dx * sin(b) + dy * cos(b)).toFloat().dp,
        )
    }
}
