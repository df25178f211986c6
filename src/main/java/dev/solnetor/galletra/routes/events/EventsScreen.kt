/*
 * Shows a circle's events as a vertical timeline with past days above and upcoming days below.
 * buildTimelineData flattens the events into date headers and cards and records where the upcoming
 * days begin; EventsScreen recomputes it whenever the events state changes. That state starts from
 * the offline cache, is replaced by a network fetch that is then written back to the cache, and is
 * also updated by live updates through EventsUpdateCollector, which receives the same state
 * holder. A single scroll moves the list to the upcoming section the first time the timeline has
 * items. The header, add button and snackbar float over the list inside one Box.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.BorderRadius
import dev.solnetor.galletra.galletraCardBorder
import dev.solnetor.galletra.galletraCardShadow
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.OfflineCacheService
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.todayIn

/**
 * Sorts events by start and puts one header before each local day; days before today are past and
 * come first, so upcomingStartIndex is the first item of today or later. Undated events come last
 * under "No date".
 */
internal fun buildTimelineData(events: List<Event>, timeZone: TimeZone = TimeZone.currentSystemDefault()): TimelineData {
    // LocalDate.toString gives the ISO year-month-day form, the same form the day keys are
    // compared against below.
    val today = Clock.System.todayIn(timeZone).toString()
    val items = mutableListOf<TimelineItem>()
    // A value of -1 means no day of today or later has been seen yet.
    var upcomingStartIndex = -1
    // groupBy keeps keys in the order they are first met, so the groups follow the sort order and
    // past days come before upcoming ones.
    events
        .sortedWith(compareBy(nullsLast()) { parseEventInstant(it.date) })
        .groupBy { eventLocalDateKey(it.date, timeZone) }
        .forEach { (dayKey, dayEvents) ->
            // ISO dates compare correctly as strings.
            val isPast = dayKey != null && dayKey < today
            // An undated group is never past, so if every dated day is past, the upcoming section
            // starts at "No date". Example: one past day with two events adds a header and two
            // cards, so the next group starts at index 3.
            if (!isPast && upcomingStartIndex < 0) upcomingStartIndex = items.size
            val label = when (dayKey) {
                null -> "No date"
                today -> "Today"
                else -> dateMillisToDisplayLabel(LocalDate.parse(dayKey).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds())
            }
            // One header per day, followed by that day's cards in start order.
            items += TimelineItem.DateHeader(label)
            dayEvents.forEachIndexed { index, event ->
                items += TimelineItem.EventCard(event, isLast = index == dayEvents.lastIndex, isPast = isPast)
            }
        }
    // When no group is upcoming, or there are no events, the index is items.size, one past the
    // end; the screen clamps it before scrolling.
    return TimelineData(items, if (upcomingStartIndex < 0) items.size else upcomingStartIndex)
}

@Composable
fun EventsScreen(
    circle: Circle,
    eventService: EventService,
    offlineCacheService: OfflineCacheService,
    liveUpdates: Flow<LiveUpdate>,
    onBack: () -> Unit,
    onCreateEvent: () -> Unit,
    onOpenEvent: (Event) -> Unit,
) {
    // The cached list shows at once; the network list replaces it when it arrives.
    val events = remember(circle.id) { mutableStateOf(offlineCacheService.getCachedEvents(circle.id)) }
    // Starts true for each circle so an empty cached list shows a spinner instead of "No events
    // yet" while the fetch runs.
    var isLoading by remember(circle.id) { mutableStateOf(true) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The timeline is rebuilt only when the list in the state changes, not on every recomposition.
    val timeline = remember(events.value) { buildTimelineData(events.value) }
    val listState = rememberLazyListState()
    // Keyed by circle so that opening another circle scrolls to its upcoming section again.
    var scrolledToUpcoming by remember(circle.id) { mutableStateOf(false) }

    // The fetch runs once per circle id; the cached list stays on screen if it fails.
    LaunchedEffect(circle.id) {
        try {
            val fetched = eventService.listEvents(circle.id)
            events.value = fetched
            offlineCacheService.cacheEvents(circle.id, fetched)
        } catch (_: Exception) {
            // isLoading is cleared before the snackbar because showSnackbar suspends until the
            // message is gone, and the spinner would stay up until then.
            isLoading = false
            snackbarHostState.showSnackbar("Could not load events.")
        }
        // Reached after a successful fetch, or after the snackbar finishes.
        isLoading = false
    }
    // The collector gets the same state holder, so live changes feed into the timeline through the
    // same path as the fetch. The collection restarts if the circle or the flow changes.
    LaunchedEffect(circle.id, liveUpdates) {
        liveUpdates.collect(EventsUpdateCollector(circle, events))
    }
    // Past events sit above the upcoming ones: the list opens at the first upcoming day once.
    LaunchedEffect(timeline) {
        // The flag makes only the first non-empty timeline move the list; later updates from the
        // fetch or live events leave the user's scroll position alone.
        if (!scrolledToUpcoming && timeline.items.isNotEmpty()) {
            // Clamping turns the past-the-end index into the last item, so with only past events
            // the list opens at the bottom.
            listState.scrollToItem(timeline.upcomingStartIndex.coerceAtMost(timeline.items.lastIndex))
            scrolledToUpcoming = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The bottom padding of 96dp keeps the last card clear of the floating add button.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            // The top padding leaves room for the floating header, as on the detail screen.
            contentPadding = PaddingValues(
                start = 16.dp,
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 48.dp + 16.dp + 5.dp,
                end = 16.dp,
                bottom = 96.dp,
            ),
        ) {
            // The divider is drawn only when something sits above the upcoming section; at index
            // 0, or when the index is past the end, there is none.
            itemsIndexed(timeline.items) { index, item ->
                if (index == timeline.upcomingStartIndex && index > 0) {
                    Row(modifier = Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(modifier = Modifier.weight(1f))
                        Text(
                            "Upcoming",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        HorizontalDivider(modifier = Modifier.weight(1f))
                    }
                }
                // Headers are plain text; cards go to the rail layout, which opens the event on
                // tap.
                when (item) {
                    is TimelineItem.DateHeader -> Text(
                        item.label,
                        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    is TimelineItem.EventCard -> TimelineEventCard(item, onClick = { onOpenEvent(item.event) })
                }
            }
            // This slot is added only for an empty timeline, showing a spinner while loading and
            // the empty text afterwards.
            if (timeline.items.isEmpty()) {
                item {
                    EmptyListState(isLoading, "No events yet", Modifier.padding(top = 48.dp))
                }
            }
        }

        // Drawn after the list so it floats above the scrolling content.
        EventScreenHeader(title = "Events", subtitle = circle.name, onBack = onBack)

        // Aligned to the bottom end of the Box and lifted above the navigation bar.
        FloatingActionButton(
            onClick = onCreateEvent,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(16.dp),
            shape = RoundedCornerShape(BorderRadius.card),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Icon(Icons.Default.Add, "Create event")
        }

        // The 80dp bottom padding raises messages above the add button.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 80.dp),
        )
    }
}

/** A card on the timeline rail: the rail line stops after the last card of its day. */
@Composable
private fun TimelineEventCard(item: TimelineItem.EventCard, onClick: () -> Unit) {
    val event = item.event
    // The intrinsic minimum height gives the row the card's height, so the rail column's
    // fillMaxHeight and weighted line can stretch to match. Past cards are drawn at 60 percent
    // opacity.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).alpha(if (item.isPast) 0.6f else 1f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.width(12.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The 20dp spacer lowers the dot to about the card's first line.
            Spacer(modifier = Modifier.height(20.dp))
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(
                        if (item.isPast) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary,
                        CircleShape,
                    )
            )
            // The line takes the rest of the column height, which includes the card's bottom
            // padding, so it bridges the gap to the next card of the same day.
            if (!item.isLast) {
                Box(modifier = Modifier.width(2.dp).weight(1f).background(MaterialTheme.colorScheme.outlineVariant))
            }
        }
        // The bottom padding comes before the card style, so it leaves a gap outside the card;
        // clickable follows the clip so the ripple keeps the rounded shape, and the inner padding
        // comes after it so the whole card area responds to taps.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = 12.dp)
                .then(galletraCardStyle())
                .clip(galletraCardShape())
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The time line appears only for dated events.
            event.date?.let {
                Text(
                    timeStringToLocalDisplayLabel(it),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(
                event.title,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The location row is left out entirely when the event has no location.
            event.location?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.Place, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** A list's empty slot: a spinner while it loads, else [text]. */
@Composable
internal fun EmptyListState(isLoading: Boolean, text: String, modifier: Modifier) {
    // The caller's modifier is applied first, and the box then stretches to full width so its
    // content is centred across the list.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The floating card-styled header of the event and join-code screens: back button, title and subtitle. */
@Composable
internal fun EventScreenHeader(title: String, subtitle: String, onBack: () -> Unit) {
    // The status bar padding comes first so the card sits below the status bar. The shadow and
    // border are applied before the clip so the clip does not cut them off.
    Row(
        modifier = Modifier
            .statusBarsPadding()
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .then(galletraCardShadow())
            .then(galletraCardBorder())
            .clip(RoundedCornerShape(BorderRadius.card))
            .background(MaterialTheme.colorScheme.surface)
            .padding(start = 4.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
        }
        // The text column takes the space left after the back button, and each line is held to one
        // line.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}
