/*
 * Shows one event of a circle: an optional banner, description and location, the list of who is
 * coming, a delete button for the event's creator, and a floating bar where the current user sets
 * their own attendance. The displayed event sits in a state holder that three writers update: the
 * results of EventService attendance calls, a live-update collector, and the delete helper.
 * Attendee profiles are filled into a shared map from the offline cache first and then from
 * UserService for any ids still missing. A local delete and a deletion that arrives as a live
 * update both leave the screen through the same closeOnce callback.
 */
package dev.solnetor.galletra.routes.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.solnetor.galletra.BorderRadius
import dev.solnetor.galletra.galletraCardBorder
import dev.solnetor.galletra.galletraCardShadow
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.components.GalletraAlertDialog
import dev.solnetor.galletra.live.LiveUpdate
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.Event
import dev.solnetor.galletra.model.User
import dev.solnetor.galletra.platform.openUrlInBrowser
import dev.solnetor.galletra.service.EventService
import dev.solnetor.galletra.service.OfflineCacheService
import dev.solnetor.galletra.service.UserService
import io.ktor.http.encodeURLQueryComponent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Composable
fun EventDetailScreen(
    event: Event,
    circle: Circle,
    currentUserId: String,
    eventService: EventService,
    userService: UserService,
    offlineCacheService: OfflineCacheService,
    liveUpdates: Flow<LiveUpdate>,
    onBack: () -> Unit,
    onEdit: () -> Unit = {},
    onDeleted: () -> Unit = {}
) {
    // Keyed on the event argument: passing a different event makes a fresh holder and drops local
    // changes, while recompositions keep the same one. The holder itself, not just its value, is
    // handed to the live collector and the delete helper so they can read and replace the latest
    // event.
    val currentEventState = remember(event) { mutableStateOf(event) }
    var currentEvent by currentEventState
    // Recomputed on every composition from the latest event, so an update that changes the creator
    // also changes whether the delete button and edit icon appear.
    val isCreator = currentEvent.creatorId == currentUserId
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A local delete is also echoed back as a live delete: the screen closes once, not twice.
    var closed by remember { mutableStateOf(false) }
    // closed is remembered state, so a closeOnce lambda captured early, such as the one given to
    // the long-running collector, still reads and sets the same flag as later copies.
    val closeOnce = { if (!closed) { closed = true; onDeleted() } }
    // Kept as a holder as well as a delegate so deleteCurrentEvent can flip it from inside its
    // coroutine.
    val isDeletingState = remember { mutableStateOf(false) }
    val isDeleting by isDeletingState
    var isUpdatingAttendance by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // distinct removes ids that appear in both lists, e.g. attendees [a, b] and nonAttendees [b,
    // c] give [a, b, c]; a new list restarts the user-loading effect below.
    val allUserIds = remember(currentEvent) {
        (currentEvent.attendees + currentEvent.nonAttendees).distinct()
    }
    val scope = rememberCoroutineScope()
    // Not keyed, so profiles loaded earlier stay in the map and the loading effect only looks up
    // ids it has not seen yet.
    val users = remember { mutableStateMapOf<String, User>() }
    // Starts true only when there are ids to load, so an event with nobody listed never shows a
    // spinner.
    var isLoadingUsers by remember { mutableStateOf(allUserIds.isNotEmpty()) }

    // The attendance update is a toggle for Going and Can't go: tapping the selected
    // status clears it back to unknown.
    fun updateAttendance(target: AttendanceStatus) {
        // Returns early while an earlier update is still in flight; the chips are also disabled
        // for that time.
        if (isUpdatingAttendance) return
        scope.launch {
            isUpdatingAttendance = true
            // Starting from currentEvent rather than null lets Going from an unset status skip the
            // undecline step and pass the null check straight into joinEvent.
            var updated: Event? = currentEvent
            // Read once before any service call; every branch picks its calls from this starting
            // status, not from intermediate results.
            val currentStatus = attendanceStatus(currentUserId, currentEvent)
            try {
                when (target) {
                    AttendanceStatus.GOING -> {
                        // Going from Can't go takes two calls: undecline, then join if the
                        // returned event still does not show the user as going. If undecline
                        // returns null the join is skipped, and if the user is already going
                        // neither call runs.
                        if (currentStatus == AttendanceStatus.NOT_GOING) {
                            updated = eventService.undeclineEvent(currentEvent.id)
                        }
                        if (updated != null && attendanceStatus(currentUserId, updated) != AttendanceStatus.GOING) {
                            updated = eventService.joinEvent(currentEvent.id)
                        }
                    }
                    AttendanceStatus.NOT_GOING -> {
                        // The chips send UNKNOWN when Can't go is already selected, so in practice
                        // this branch almost always calls declineEvent.
                        updated = if (currentStatus == AttendanceStatus.NOT_GOING) {
                            eventService.undeclineEvent(currentEvent.id)
                        } else {
                            eventService.declineEvent(currentEvent.id)
                        }
                    }
                    AttendanceStatus.UNKNOWN -> {
                        // Clearing undoes whichever status is set: leave when going, undecline
                        // when declined, and no network call when nothing is set.
                        updated = when (currentStatus) {
                            AttendanceStatus.GOING -> eventService.leaveEvent(currentEvent.id)
                            AttendanceStatus.NOT_GOING -> eventService.undeclineEvent(currentEvent.id)
                            AttendanceStatus.UNKNOWN -> currentEvent
                        }
                    }
                }
                // A null result from any service call leaves the shown event unchanged.
                if (updated != null) currentEvent = updated
            } catch (e: Exception) {
                // showSnackbar suspends until the message is dismissed or times out, so the flag
                // below stays true and the chips stay disabled until then.
                snackbarHostState.showSnackbar("Could not update attendance. Please try again.")
            }
            isUpdatingAttendance = false
        }
    }

    // Restarts when the event id or the id list changes; ids already in the map are not loaded
    // again.
    LaunchedEffect(currentEvent.id, allUserIds) {
        val missingUserIds = allUserIds.filterNot { users.containsKey(it) }
        if (missingUserIds.isNotEmpty()) {
            // Cached profiles go in first, and the spinner is cleared right after, so known users
            // show without waiting for the network; rows for uncached ids get a null user until
            // the fetch returns.
            val cachedUsers = offlineCacheService.getCachedUsers()
            missingUserIds.forEach { userId -> cachedUsers[userId]?.let { users[userId] = it } }
            isLoadingUsers = false
            val uncachedIds = missingUserIds.filterNot { users.containsKey(it) }
            if (uncachedIds.isNotEmpty()) {
                // Only ids the cache could not supply are requested, and the fetched profiles are
                // written both to the on-screen map and back to the offline cache.
                val fetched = userService.getUsers(uncachedIds)
                users.putAll(fetched)
                offlineCacheService.cacheUsers(fetched)
            }
        }
        // Also clears the spinner when nothing was missing and the branch above was skipped.
        isLoadingUsers = false
    }

    // Keyed on the state holder rather than currentEvent so that replacing currentEvent does not
    // restart the collector, while a new event passed in (a new holder) does; it reads the current
    // currentEvent each time an update arrives, and a deletion made elsewhere leaves this screen the
    // same way as a local delete.
    LaunchedEffect(currentEventState, liveUpdates) {
        liveUpdates.collect(EventDetailUpdateCollector(closeOnce, currentEventState))
    }

    // The header and the attendance bar float as card-styled bars over the scrolling content.
    val floatingBarModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp)
        .then(galletraCardShadow())
        .then(galletraCardBorder())
        .clip(RoundedCornerShape(BorderRadius.card))
        .background(MaterialTheme.colorScheme.surface)
    // Built from the same chain as the header's modifier, giving the bottom attendance bar the
    // same card look.
    val attendanceBarModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp)
        .then(galletraCardShadow())
        .then(galletraCardBorder())
        .clip(RoundedCornerShape(BorderRadius.card))
        .background(MaterialTheme.colorScheme.surface)

    // Children stack in order, each later one drawn over the earlier ones: scrolling content, top
    // fade, delete dialog, header, attendance bar, snackbar.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        val backgroundColor = MaterialTheme.colorScheme.background
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            // Reserves room under the floating header: the status bar inset plus 48dp for the back
            // button, 16dp for the header's top and bottom padding of 8dp each, and a 5dp gap.
            Spacer(modifier = Modifier.statusBarsPadding().height(48.dp + 16.dp + 5.dp))

            // Each optional section appears only when its field is non-null and brings its own
            // 12dp gap below.
            currentEvent.bannerImage?.let { bannerImage ->
                AsyncImage(
                    model = bannerImage,
                    contentDescription = "${currentEvent.title} banner",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(horizontal = 16.dp)
                        .clip(galletraCardShape()),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
            currentEvent.description?.let { description ->
                SectionCard(title = "Info", modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text(
                        description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            currentEvent.location?.let { location ->
                SectionCard(
                    title = "Where?",
                    onAction = {
                        openUrlInBrowser("https://www.google.com/maps/search/?api=1&query=" + location.encodeURLQueryComponent())
                    },
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) { MapPlaceholder(location = location) }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // The section appears only when at least one user is listed in either list.
            if (allUserIds.isNotEmpty()) {
                SectionCard(
                    title = "Who's coming",
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    if (isLoadingUsers) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(80.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Going users are listed first and declined users last; users[userId]
                            // is null for a profile not loaded yet, and AttendeeRow is given that
                            // null.
                            val going = currentEvent.attendees
                            val notGoing = currentEvent.nonAttendees
                            val unknown = allUserIds.filter {
                                it !in currentEvent.attendees && it !in currentEvent.nonAttendees
                            }
                            (going + unknown + notGoing).forEach { userId ->
                                AttendeeRow(users[userId], attendanceStatus(userId, currentEvent))
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Only the creator sees delete; while a delete runs the button is disabled and shows a
            // spinner instead of its label.
            if (isCreator) {
                Button(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    enabled = !isDeleting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) {
                    if (isDeleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onError,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Delete Event")
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Leaves 120dp plus the navigation inset so the last section can scroll clear of the
            // floating attendance bar.
            Spacer(modifier = Modifier.navigationBarsPadding().height(120.dp))
        }

        // Fades the scrolled content out beneath the floating header.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        0f to backgroundColor,
                        0.55f to backgroundColor.copy(alpha = 0.85f),
                        1f to backgroundColor.copy(alpha = 0f)
                    )
                )
        )

        // Confirming closes the dialog before the delete starts; the confirm button is also
        // disabled while a delete is running.
        if (showDeleteDialog) {
            GalletraAlertDialog(
                onDismissRequest = { showDeleteDialog = false },
                title = "Delete event",
                message = "This permanently removes the event for everyone in the circle.",
                confirmText = "Delete",
                isDestructive = true,
                onConfirm = {
                    showDeleteDialog = false
                    scope.launch {
                        // Runs in the composition's scope, so it is cancelled if the screen leaves
                        // composition; it gets closeOnce and both state holders so it can mark
                        // progress and close the screen.
                        deleteCurrentEvent(eventService, closeOnce, snackbarHostState, isDeletingState, currentEventState)
                    }
                },
                onDismiss = { showDeleteDialog = false },
                confirmEnabled = !isDeleting
            ) {
                // Reads the title from the latest event, so a live rename shows up while the
                // dialog is open.
                Text(
                    "\"${currentEvent.title}\" cannot be restored once it is deleted.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // statusBarsPadding comes before the card modifier, so the inset stays outside the card
        // and the bar starts below the status bar.
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .then(floatingBarModifier)
                .align(Alignment.TopCenter)
                .padding(start = 4.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
            }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    currentEvent.title,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1
                )
                // A null date drops the date label and leaves only the circle name; otherwise both
                // appear joined by a bullet, e.g. a date label followed by " • Book club".
                Text(
                    listOfNotNull(
                        currentEvent.date?.let { dateTimeStringToLocalDisplayLabel(it) },
                        circle.name
                    ).joinToString(" • "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }
            if (isCreator) {
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, "Edit", tint = MaterialTheme.colorScheme.onSurface)
                }
            }
        }

        // Recomputed from the latest event on each composition and drives which chip is selected
        // and what each tap sends.
        val currentStatus = attendanceStatus(currentUserId, currentEvent)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .then(attendanceBarModifier)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Your status",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium
                )
                if (isUpdatingAttendance) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping Going while already going sends UNKNOWN, which leads to leaveEvent;
                // otherwise it asks for GOING.
                FilterChip(
                    selected = currentStatus == AttendanceStatus.GOING,
                    onClick = {
                        updateAttendance(
                            if (currentStatus == AttendanceStatus.GOING) AttendanceStatus.UNKNOWN else AttendanceStatus.GOING
                        )
                    },
                    label = { Text("Going", modifier = Modifier.weight(1f), textAlign = TextAlign.Center) },
                    modifier = Modifier.weight(1f),
                    enabled = !isUpdatingAttendance
                )
                // Always asks for UNKNOWN; when nothing is set this makes no network call and
                // changes nothing.
                FilterChip(
                    selected = currentStatus == AttendanceStatus.UNKNOWN,
                    onClick = { updateAttendance(AttendanceStatus.UNKNOWN) },
                    label = { Text("Maybe", modifier = Modifier.weight(1f), textAlign = TextAlign.Center) },
                    modifier = Modifier.weight(1f),
                    enabled = !isUpdatingAttendance
                )
                // Mirrors the Going chip: tapping it again while declined sends UNKNOWN, which
                // leads to undeclineEvent.
                FilterChip(
                    selected = currentStatus == AttendanceStatus.NOT_GOING,
                    onClick = {
                        updateAttendance(
                            if (currentStatus == AttendanceStatus.NOT_GOING) AttendanceStatus.UNKNOWN else AttendanceStatus.NOT_GOING
                        )
                    },
                    label = { Text("Can't go", modifier = Modifier.weight(1f), textAlign = TextAlign.Center) },
                    modifier = Modifier.weight(1f),
                    enabled = !isUpdatingAttendance
                )
            }
        }

        // Lifted 130dp above the navigation inset so messages show above the attendance bar, not
        // behind it.
        SnackbarHost(
            snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 130.dp)
        )
    }
}
