package de.weltetix.chaosmanager.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ModeChoice(mode: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("sachlich", "locker", "frech").forEach { value ->
            if (mode.value == value) Button(onClick = {}) { Text(value) } else OutlinedButton(onClick = { mode.value = value }) { Text(value) }
        }
    }
}

@Composable
internal fun ChaosKiPage(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf<EmployeeSession?>(null) }
    val checked = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<List<AiLine>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("locker") }
    val question = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            val found = withContext(Dispatchers.IO) { loadChaosKiSession(context) }
            // The history first: the session enables "Fragen", and a question asked before would overwrite it.
            if (found != null) history.value = withContext(Dispatchers.IO) { loadAiHistory(context, found.userId) }
            session.value = found
        } catch (e: Exception) {
            error.value = e.message ?: "ChaosKI ist gerade nicht erreichbar."
        }
        checked.value = true
    }
    val active = session.value
    if (checked.value && active == null && error.value.isBlank()) {
        Text("Dieses Gerät ist noch keinem Mitarbeiter zugeordnet.")
        Button(onClick = activity::startPairing, content = ComposableSingletonsMobileModules.chaosKiPairEmployeeLabel)
    }
    history.value.forEach { line -> Text((if (line.role == "user") "Du: " else "ChaosKI: ") + line.content) }
    ModeChoice(mode)
    OutlinedTextField(
        question.value, { question.value = it.take(1000) }, Modifier.fillMaxWidth(),
        label = ComposableSingletonsMobileModules.questionLabel,
        placeholder = ComposableSingletonsMobileModules.questionPlaceholder,
    )
    Button(
        onClick = {
            val asked = question.value.trim()
            val next = history.value + AiLine("user", asked)
            history.value = next
            question.value = ""
            if (active != null) scope.launch { sendChaosKiMessage(next, context, active, loading, error, session, asked, mode, history) }
        },
        enabled = active != null && !loading.value && question.value.isNotBlank(),
    ) { Text(if (loading.value) "ChaosKI antwortet …" else "Fragen") }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { history.value = emptyList(); active?.let { saveAiHistory(context, it.userId, emptyList()) } },
            content = ComposableSingletonsMobileModules.clearHistoryLabel,
        )
        OutlinedButton(onClick = { activity.currentPage = AppPage.TEAM_CHAT }, content = ComposableSingletonsMobileModules.openTeamChatLabel)
    }
}

@Composable
internal fun TeamChatPage(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { mutableStateOf<EmployeeSession?>(null) }
    val messages = remember { mutableStateOf<List<TeamMessage>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("locker") }
    LaunchedEffect(Unit) { runTeamChatRefresh(context, session, error, messages) }
    if (session.value == null && error.value.startsWith("Die Mitarbeiterzuordnung fehlt")) {
        Button(onClick = activity::startPairing, content = ComposableSingletonsMobileModules.teamChatPairEmployeeLabel)
    }
    messages.value.forEach { message ->
        Text("${message.senderLabel} · ${message.createdAt}", style = MaterialTheme.typography.labelSmall)
        Text(message.body)
    }
    OutlinedTextField(draft.value, { draft.value = it.take(2000) }, Modifier.fillMaxWidth(), label = ComposableSingletonsMobileModules.teamMessageLabel)
    ModeChoice(mode)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { scope.launch { teamChatSend(loading, error, context, draft.value, mode, session, draft, messages) } },
            enabled = !loading.value && draft.value.isNotBlank(),
        ) { Text("Senden") }
        OutlinedButton(
            onClick = { scope.launch { teamChatSuggestion(loading, error, context, draft.value, mode, session, draft) } },
            enabled = !loading.value && draft.value.isNotBlank(),
            content = ComposableSingletonsMobileModules.suggestionLabel,
        )
    }
    OutlinedButton(onClick = { scope.launch { syncTeamChatMessages(loading, context, messages, error) } }, enabled = !loading.value) { Text("Neu laden") }
    if (error.value.isNotBlank()) Text(error.value)
}
