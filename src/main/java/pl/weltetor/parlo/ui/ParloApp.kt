/*
 * Renders the whole app UI in Compose and switches between home, session and settings screens
 * according to vm.screen. Every screen reads its state from ParloViewModel and sends user actions
 * back through the view model's methods. The only state remembered here is the scroll position and
 * the microphone permission launcher. The session screen asks for RECORD_AUDIO before calling
 * vm.begin and forwards app stop and start to the view model. When speech recognition is
 * unavailable, it falls back to ManualSession for self-rating. ResultCard and ResultCardChips draw
 * an Assessment.Ok comparison word by word.
 */
package pl.weltetor.parlo.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlin.math.roundToInt
import pl.weltetor.parlo.core.Assessment
import pl.weltetor.parlo.core.CompareResult
import pl.weltetor.parlo.core.MemoryGrade
import pl.weltetor.parlo.core.Phase
import pl.weltetor.parlo.core.TokenStatus
import pl.weltetor.parlo.core.feedbackMessage

/**
 * Green is the theme primary and marks correct results, Warn marks cautions and uncertain results,
 * and Bad marks errors, missing words and the listening prompt.
 */
private val Green = Color(0xFF1F7A4D)
private val Warn = Color(0xFFB45309)
private val Bad = Color(0xFFB91C1C)

@Composable
fun ParloApp(vm: ParloViewModel) {
    // Only primary and background are overridden, so every other colour role keeps its
    // light-scheme default.
    MaterialTheme(colorScheme = lightColorScheme(primary = Green, background = Color(0xFFFFFAF3))) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // All three screens emit their items straight into this one scrolling Column, which is
            // why they call Text and Spacer without a layout of their own.
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                when (vm.screen) {
                    Screen.HOME -> HomeScreen(vm)
                    Screen.SESSION -> SessionScreen(vm)
                    Screen.SETTINGS -> SettingsScreen(vm)
                }
            }
        }
    }
    // Back is intercepted only away from HOME, so on the home screen the press falls through to
    // default handling. A session is left through leaveSession rather than goHome, so leaving goes
    // through the view model's session-exit path.
    BackHandler(enabled = vm.screen != Screen.HOME) {
        if (vm.screen == Screen.SESSION) vm.leaveSession() else vm.goHome()
    }
}

@Composable
private fun HomeScreen(vm: ParloViewModel) {
    Text("Parlo", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Green)
    Text("Włoski w zdaniach", color = Color.Gray)
    Spacer(Modifier.height(24.dp))

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // The plural form is chosen by equality with 1 only, so 0, 2 and 5 all read "dni".
            Text("Seria: ${vm.streakDays} ${if (vm.streakDays == 1) "dzień" else "dni"}", fontSize = 20.sp)
            Text("Na dziś: ${vm.dueToday} zdań · poznane: ${vm.progress.cards.size}/${vm.sentences.size}")
            val cap = vm.settings.newPerDay
            // Progress is the cap minus what is still allowed. For example, newPerDay 5 with
            // remainingNew 2 shows "3/5".
            Text("Dzisiejszy cel nowych zdań: ${cap - vm.remainingNew}/$cap")
            // This warning shows when the daily quota still has room but no unseen sentences are
            // left to introduce.
            if (vm.remainingNew > 0 && !vm.hasNewSentences)
                Text("Brak nowych zdań do ćwiczenia.", color = Warn)
        }
    }
    Spacer(Modifier.height(16.dp))
    // The button is enabled only while dueToday > 0, so the first label is the only one ever shown
    // on an enabled button. The other two labels explain why it is disabled.
    Button(
        onClick = vm::startSession,
        enabled = vm.dueToday > 0,
        modifier = Modifier.fillMaxWidth().height(56.dp),
    ) {
        Text(
            when {
                vm.dueToday > 0 -> "Zacznij sesję"
                vm.remainingNew > 0 -> "Brak zdań do ćwiczenia"
                else -> "Na dziś wszystko zrobione"
            }, fontSize = 18.sp
        )
    }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = vm::openSettings, modifier = Modifier.fillMaxWidth()) {
        OpenSettingsLabel()
    }
}

@Composable
private fun SessionScreen(vm: ParloViewModel) {
    val context = LocalContext.current
    // The launcher is created before the early returns below, so it exists whenever the screen is
    // composed. A granted result starts the session and a refusal goes to micDenied.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.begin() else vm.micDenied()
    }

    // Checks RECORD_AUDIO first. If it is already granted, the session begins at once. Otherwise
    // the system prompt opens and the launcher callback above decides. Both the automatic start
    // and the resume button use this path.
    val beginWithMic = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) vm.begin() else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Keyed on Unit, so it runs once when SessionScreen enters composition, not on every
    // recomposition. Without speech recognition nothing is started and the manual flow is shown
    // instead.
    LaunchedEffect(Unit) { if (vm.speech.isAvailable) beginWithMic() }

    // The stop and start lifecycle events are forwarded so the view model can react to the app
    // going to the background and coming back.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.onBackground() }
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onForeground() }

    // Nothing is drawn until both a session snapshot and a current sentence exist. The effects
    // registered above still run in that case.
    val snapshot = vm.session ?: return
    val s = vm.current ?: return

    Row(verticalAlignment = Alignment.CenterVertically) {
        // index is zero-based, so index 0 of 10 exercises shows "1/10".
        Text("${snapshot.index + 1}/${snapshot.exercises.size}", Modifier.weight(1f), color = Color.Gray)
        TextButton(onClick = vm::leaveSession) { LeaveSessionLabel() }
    }

    Text(s.pl, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

    // The answer appears only when italianVisible is set. The "Poprawnie:" caption is added only
    // in the WRONG phase, marking the text as the correction.
    if (vm.italianVisible) {
        Spacer(Modifier.height(8.dp))
        if (vm.phase == Phase.WRONG) Text("Poprawnie:", color = Color.Gray, fontSize = 14.sp)
        Text(s.it, color = Green, fontSize = 22.sp)
        s.note?.let { Text(it, color = Color.Gray, fontSize = 14.sp) }
    }

    // Without recognition, the manual UI is drawn and the function returns, skipping the status
    // line, result card and speech controls below.
    if (!vm.speech.isAvailable) {
        ManualSession(vm); return
    }

    Spacer(Modifier.height(16.dp))
    // The first matching branch wins. CORRECT beats paused, and paused shows nothing. The
    // listening text changes in WRONG, and WRONG while not listening shows the model-playback
    // hint.
    when {
        vm.phase == Phase.CORRECT -> Text("✓ Bravo!", color = Green, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        vm.paused -> Unit
        vm.waitingForRecall && !vm.italianVisible ->
            Text("Za chwilę powiesz to zdanie z pamięci.", color = Color.DarkGray)
        vm.listening -> Text(
            if (vm.phase == Phase.WRONG) "🎤 Słucham… powtórz zdanie" else "🎤 Słucham… powiedz to po włosku",
            color = Bad, fontSize = 18.sp
        )
        vm.phase == Phase.WRONG -> Text("🔊 Posłuchaj wzorca…", color = Color.DarkGray, fontSize = 18.sp)
    }

    // The error appears above the result card. The card is drawn only for an Assessment.Ok outside
    // the LISTEN phase, so other assessments add nothing here.
    vm.error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = Warn) }

    (vm.attempt as? Assessment.Ok)
        ?.takeIf { vm.phase != Phase.LISTEN }
        ?.let { ResultCard(it) }

    // Once the phase is CORRECT, all playback and pause or resume controls are hidden.
    if (vm.phase != Phase.CORRECT) {
        SpacedFlowRow {
            ListenButton(vm)
            // This button passes true, whereas ListenButton calls playModel with its default
            // argument.
            FilledTonalButton(onClick = { vm.playModel(true) }) { PlayModelLabel() }
            // Replaying the learner's own take is offered only after a wrong answer and only when
            // a recording exists.
            if (vm.recording != null && vm.phase == Phase.WRONG)
                FilledTonalButton(onClick = vm::playRecording) { RecordingLabel() }
        }
        Spacer(Modifier.height(8.dp))
        // Resume goes through beginWithMic, so permission is checked again each time.
        if (vm.paused) {
            Button(onClick = beginWithMic, modifier = Modifier.fillMaxWidth().height(64.dp)) {
                ResumeLabel()
            }
        } else {
            OutlinedButton(onClick = vm::pause, modifier = Modifier.fillMaxWidth()) {
                PauseLabel()
            }
        }
    }
}

@Composable
private fun ManualSession(vm: ParloViewModel) {
    Spacer(Modifier.height(12.dp))
    Text(
        "Na tym telefonie nie ma usługi rozpoznawania mowy. Możesz ćwiczyć na głos i ocenić się samodzielnie.",
        color = Warn
    )
    SpacedFlowRow {
        ListenButton(vm)
    }
    when {
        // A new sentence cannot be passed by self-rating, so AGAIN is the only grade offered.
        vm.isNew -> {
            Text("Zaliczenie nowego zdania wymaga rozpoznawania mowy.", color = Warn)
            TextButton(onClick = { vm.rateManually(MemoryGrade.AGAIN) }) { RateAgainLabel() }
        }
        // The grade buttons appear only after the answer is revealed. Before that, only the listen
        // button is available.
        vm.italianVisible -> {
            Text("Jak dobrze pamiętasz to zdanie?", color = Color.Gray, fontSize = 14.sp)
            SpacedFlowRow {
                // One button per MemoryGrade entry, in declaration order.
                MemoryGrade.entries.forEach { g ->
                    Button(onClick = { vm.rateManually(g) }) {
                        MemoryGradeLabel(g)
                    }
                }
            }
        }
    }
}

@Composable
private fun ListenButton(vm: ParloViewModel) {
    // The label says it will also reveal the answer while italianVisible is still false.
    FilledTonalButton(onClick = { vm.playModel() }) {
        Text(if (vm.italianVisible) "🔊 Odsłuchaj" else "🔊 Pokaż i odsłuchaj")
    }
}

@Composable
private fun SpacedFlowRow(content: @Composable () -> Unit) {
    // FlowRow wraps buttons onto new lines when they overflow the width, with 8dp gaps between
    // them.
    FlowRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
    }
}

@Composable
private fun ResultCard(ok: Assessment.Ok) {
    val c = ok.compare
    Card(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (c.exact) Color(0xFFDCFCE7) else Color(0xFFFFF7ED)
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Rozpoznano: „${ok.heard}”")
            Spacer(Modifier.height(6.dp))
            SpacedFlowRow {
                ResultCardChips(c)
            }
            if (ok.reliable) {
                Text(feedbackMessage(c))
            } else {
                // Confidence is shown as a rounded percent, for example 0.734 becomes " (pewność
                // 73%)". A null confidence leaves the suffix empty.
                val conf = ok.confidence?.let { " (pewność ${(it * 100).roundToInt()}%)" }.orEmpty()
                Text(
                    "Rozpoznanie jest niepewne$conf — różnice mogą wynikać z błędu transkrypcji, a nie z Twojej wypowiedzi. Odsłuchaj nagranie i porównaj ze wzorcem.",
                    color = Warn
                )
            }
            // wordAccuracy is scaled to a percent, for example 0.8 shows 80%. The extra note is
            // appended only when the result is not reliable.
            Text(
                "Zgodność słów ze wzorcem: ${(c.wordAccuracy * 100).roundToInt()}%" +
                        if (!ok.reliable) " — nie liczy się do statystyk" else "",
                color = Color.Gray, fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun SettingsScreen(vm: ParloViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Ustawienia", Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = vm::goHome) { BackLabel() }
    }

    Section("Nauka")
    Text("Dzienny cel nowych zdań: ${vm.settings.newPerDay}")
    // With valueRange 1..10 and steps = 8, the slider has ten stops, one per integer. roundToInt
    // snaps the float, and each change sends a copied Settings to updateSettings.
    Slider(
        value = vm.settings.newPerDay.toFloat(), onValueChange = {
            vm.updateSettings(vm.settings.copy(newPerDay = it.roundToInt()))
        },
        valueRange = 1f..10f, steps = 8,
    )
    Text("Tempo wymowy wzorca: ${"%.1f".format(vm.settings.speechRate)}×")
    Slider(
        value = vm.settings.speechRate,
        onValueChange = { vm.updateSettings(vm.settings.copy(speechRate = (it * 10).roundToInt() / 10f)) },
        valueRange = 0.5f..1.5f,
    )

    Section("Mowa")
    // The text reflects vm.sharedRecording. The button below calls resetSpeechMode to try shared
    // recording again.
    Text(
        if (vm.sharedRecording)
            "Tryb: wspólne nagranie i rozpoznawanie (Android 13+)."
        else
            "Tryb: klasyczny — rozpoznawanie bez nagrania do odsłuchu.",
        fontSize = 14.sp
    )
    TextButton(onClick = vm::resetSpeechMode) { ResetSpeechModeLabel() }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(20.dp))
    Text(title, color = Green, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun OpenSettingsLabel() = Text("Ustawienia")

@Composable
private fun LeaveSessionLabel() = Text("Zakończ")

@Composable
private fun PlayModelLabel() = Text("🐢 Wolniej")

@Composable
private fun RecordingLabel() = Text("▶ Moje nagranie")

@Composable
private fun ResumeLabel() = Text("🎤 Mów", fontSize = 20.sp)

@Composable
private fun PauseLabel() = Text("Pauza")

@Composable
private fun RateAgainLabel() = Text(MemoryGrade.AGAIN.label)

@Composable
private fun MemoryGradeLabel(g: MemoryGrade) = Text(g.label)

@Composable
private fun BackLabel() = Text("Wróć")

@Composable
private fun ResetSpeechModeLabel() = Text("Spróbuj znów wspólnego nagrania")

/** One chip per token: the expected word, and for a substitution or an extra word what was heard. */
@Composable
private fun ResultCardChips(c: CompareResult) {
    // Each token becomes a white-text chip whose background colour follows its status.
    c.tokens.forEach { t ->
        val (color, label) = when (t.status) {
            TokenStatus.OK -> Green to t.expected
            TokenStatus.MISSING -> Bad to "${t.expected} (brak)"
            TokenStatus.SUBSTITUTED -> Bad to "${t.expected} → ${t.heard}"
            TokenStatus.MISPLACED -> Warn to "${t.expected} ↔"
            TokenStatus.EXTRA -> Warn to "+ ${t.heard}"
        }
        Text(
            label.orEmpty(),
            Modifier.background(color, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
        )
    }
}
