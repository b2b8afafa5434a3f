/*
 * Renders a configuration viewer whose screen is chosen only by the view model's uiState flow:
 * loading, selection, main tabs or error. State flows down from the view model as collected
 * StateFlows, and every user action flows back up as a view model call, such as setPendingUrl,
 * loadConfiguration or loadInitialConfiguration. Moving between screens therefore needs nothing
 * from this code beyond the view model emitting a new state.
 */
package ai.meldavex.app.maker.viewer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Main app that handles the navigation between different states
 */
@Composable
fun ConfigViewerApp(viewModel: ConfigViewModel) {
    // collectAsState recomposes whenever uiState emits, so the when below reruns on every state
    // change.
    val uiState by viewModel.uiState.collectAsState()

    MaterialTheme {
        // Binding uiState to state lets each branch smart-cast and read configuration or message.
        when (val state = uiState) {
            is UiState.LoadingInitial -> {
                // Still loading initial config, show loading screen
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The spinner centers in a full-size Box and shows no progress value.
                    CircularProgressIndicator()
                }
            }
            is UiState.NeedsConfiguration -> {
                // No config available, show selection screen
                ConfigurationSelectionScreen(viewModel)
            }
            is UiState.Ready -> {
                // Config is ready, show main tabs
                MainTabsScreen(viewModel, state.configuration)
            }
            is UiState.Error -> {
                // Error occurred, show error screen with option to retry
                ErrorScreen(state.message) { viewModel.loadInitialConfiguration() }
            }
        }
    }
}

/**
 * The selection screen offers two routes into loadConfiguration: a typed URL or a tap on a known
 * configuration.
 */
@Composable
private fun ConfigurationSelectionScreen(viewModel: ConfigViewModel ) {
    // The text field shows only what pendingUrl holds. Each keystroke goes through setPendingUrl
    // and appears once the flow emits the new value.
    val pendingUrl by viewModel.pendingUrl.collectAsState()
    // Known configurations are composed eagerly as rows inside the Column, one per entry, in list
    // order.
    val knownConfigurations by viewModel.knownConfigurations.collectAsState()

    // The Scaffold's padding is applied first, and the fixed 16dp inset is added inside it.
    Scaffold { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // URL
            OutlinedTextField(
                value = pendingUrl,
                onValueChange = { viewModel.setPendingUrl(it) },
                label = { Text("Configuration URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Load
            Button(onClick = { viewModel.loadConfiguration(pendingUrl) }, modifier = Modifier.fillMaxWidth()) {
                // The Load button sends the pendingUrl value read at the last recomposition,
                // passing an empty string unchanged.
                Text("Load")
            }

            // Known configurations, each loading its URL on tap
            knownConfigurations.forEach { config ->
                ListItem(
                    headlineContent = { Text(config.name) },
                    supportingContent = { Text(config.url) },
                    modifier = Modifier.clickable { viewModel.loadConfiguration(config.url) },
                )
            }
        }
    }
}

/**
 * Retry calls loadInitialConfiguration, as wired in ConfigViewerApp. It restarts the initial load,
 * not the last URL the user tried.
 */
@Composable
private fun ErrorScreen(message: String, onRetry: () -> Unit) {
    // The empty topBar leaves innerPadding reflecting only the Scaffold's own insets.
    Scaffold(topBar = {}) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Message
            Text(
                text = message,
            )

            // Retry
            Button(onClick = onRetry) {
                // The button itself only invokes onRetry and holds no state.
                Text("Retry")
            }
        }
    }
}
