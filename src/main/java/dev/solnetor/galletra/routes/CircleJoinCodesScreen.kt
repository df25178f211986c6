package dev.solnetor.galletra.routes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.solnetor.galletra.BorderRadius
import dev.solnetor.galletra.galletraCardShape
import dev.solnetor.galletra.galletraCardStyle
import dev.solnetor.galletra.model.Circle
import dev.solnetor.galletra.model.CircleJoinCode
import dev.solnetor.galletra.routes.events.EmptyListState
import dev.solnetor.galletra.routes.events.EventScreenHeader
import dev.solnetor.galletra.routes.events.dateTimeStringToLocalDisplayLabel
import dev.solnetor.galletra.service.CircleService
import kotlinx.coroutines.launch

/**
 * Lists the circle's join codes (every listed code is active) and creates new ones; a failed call
 * shows an error line above the list.
 */
@Composable
fun CircleJoinCodesScreen(
    circle: Circle,
    circleService: CircleService,
    onBack: () -> Unit,
) {
    var codes by remember(circle.id) { mutableStateOf<List<CircleJoinCode>>(emptyList()) }
    var isLoading by remember(circle.id) { mutableStateOf(true) }
    var isCreating by remember { mutableStateOf(false) }
    var errorMessage by remember(circle.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(circle.id) {
        circleService.listJoinCodes(circle.id)
            .onSuccess { codes = it }
            .onFailure { errorMessage = "Could not load join codes." }
        isLoading = false
    }

    fun createCode() {
        if (isCreating) return
        isCreating = true
        errorMessage = null
        scope.launch {
            circleService.createJoinCode(circle.id)
                .onSuccess { created -> codes = listOf(created) + codes.filterNot { it.id == created.id } }
                .onFailure { errorMessage = "Could not create join code. Please try again." }
            isCreating = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            // The top padding leaves room for the floating header, as on the events screens.
            contentPadding = PaddingValues(
                start = 16.dp,
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 48.dp + 16.dp + 5.dp,
                end = 16.dp,
                bottom = 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            errorMessage?.let { message ->
                item {
                    Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                }
            }
            items(codes, key = { it.id }) { joinCode -> JoinCodeCard(joinCode) }
            if (codes.isEmpty()) {
                item {
                    EmptyListState(isLoading, "No join codes yet", Modifier.padding(top = 48.dp))
                }
            }
        }

        EventScreenHeader(title = "Join codes", subtitle = circle.name, onBack = onBack)

        FloatingActionButton(
            onClick = ::createCode,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(16.dp),
            shape = RoundedCornerShape(BorderRadius.card),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            if (isCreating) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Add, "Create join code")
            }
        }
    }
}

@Composable
private fun JoinCodeCard(joinCode: CircleJoinCode) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(galletraCardStyle())
            .clip(galletraCardShape())
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Selectable so the code can be copied and shared.
            SelectionContainer {
                Text(
                    joinCode.code,
                    style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold),
                )
            }
            Text(
                "Created ${dateTimeStringToLocalDisplayLabel(joinCode.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            "Active",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            modifier = Modifier
                .clip(RoundedCornerShape(BorderRadius.pill))
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
