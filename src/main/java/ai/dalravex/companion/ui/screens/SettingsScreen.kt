package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.local.DalraVexGatewayClient
import ai.dalravex.companion.runtime.local.LocalCapabilityDetector
import ai.dalravex.companion.runtime.local.DalraVexGatewayQuota
import ai.dalravex.companion.runtime.local.LocalAdbClient
import ai.dalravex.companion.runtime.local.LocalAdbStore
import ai.dalravex.companion.runtime.local.LocalMemoryItem
import ai.dalravex.companion.runtime.local.LocalMemoryStore
import ai.dalravex.companion.runtime.local.LocalModelProvider
import ai.dalravex.companion.runtime.local.isGatewayAccessUsable
import ai.dalravex.companion.runtime.ssh.DalraVexInstallConfig
import ai.dalravex.companion.runtime.ssh.InstallAuthProvider
import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.runtime.ssh.SshConnectionConfig
import ai.dalravex.companion.runtime.ssh.buildInstallScript
import ai.dalravex.companion.runtime.ssh.buildTermuxSshPairingCommand
import ai.dalravex.companion.runtime.ssh.generateSetupCallbackNonce
import ai.dalravex.companion.ui.SetSetupStatusHandler
import ai.dalravex.companion.ui.SetupFormStore
import ai.dalravex.companion.ui.toSshConnectionConfig
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The settings landing list, and the open section under its header. Every change to the setup
 * form is saved at once, so the runtime's next model call already uses it.
 *
 * Static slot contents (labels, button bodies) are taken from `ComposableSingletons$SettingsScreenKt`
 * and `ComposableSingletons$SettingsScreenComponentsKt`, never written inline: the Compose compiler
 * generates a class named `ComposableSingletons$SettingsScreenKt` from any composable lambda in
 * this file that captures nothing, and it would clash with the one already there.
 */
@Composable
internal fun SettingsScreen(
    setupFormState: MutableState<SetupFormUiState>,
    setupFormStore: SetupFormStore,
    memoryStore: LocalMemoryStore,
    setupRunState: MutableState<SetupRunUiState>,
    setupSshClient: JschSshMaintenanceClient,
    onRunSetupInstall: (SshConnectionConfig, DalraVexInstallConfig) -> Unit,
    onViewSetupLog: () -> Unit,
    onOpenRuntimeTools: () -> Unit,
    runtimeClient: RuntimeClient,
    gatewayClient: DalraVexGatewayClient = remember { DalraVexGatewayClient() },
    advancedBackendSwitching: Boolean = false,
    onAdvancedBackendSwitchingChanged: (Boolean) -> Unit = {},
) {
    // null shows the landing list.
    var selectedSection by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    val settingsScrollState = rememberScrollState()
    val onFormStateChanged: (SetupFormUiState) -> Unit = { state ->
        setupFormState.value = state
        setupFormStore.save(state)
    }
    BackHandler(enabled = selectedSection != null) { selectedSection = null }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(settingsScrollState)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val section = selectedSection
        if (section == null) {
            SettingsSection.entries.forEach { entry ->
                // Runtime Tools opens the Tools destination, which holds the runtime log and diagnostics.
                SettingsEntryCard(section = entry, onOpen = { if (entry == SettingsSection.RuntimeTools) onOpenRuntimeTools() else selectedSection = entry })
            }
        } else {
            TextButton(
                onClick = { selectedSection = null },
                content = `ComposableSingletons$SettingsScreenKt`.`lambda$2018549419`,
            )
            ScreenHeader(section.title, section.subtitle)
            when (section) {
                SettingsSection.RuntimeSetup -> {
                    AppModelSettings(setupFormState, onFormStateChanged, gatewayClient)
                    ShellRuntimeSetupSettings(
                        setupFormState = setupFormState,
                        onFormStateChanged = onFormStateChanged,
                        setupRunState = setupRunState,
                        setupSshClient = setupSshClient,
                        onRunSetupInstall = onRunSetupInstall,
                        onViewSetupLog = onViewSetupLog,
                    )
                    BuiltInAdbSettings()
                }
                SettingsSection.Chat -> {
                    BackendSwitchingSettings(advancedBackendSwitching, onAdvancedBackendSwitchingChanged)
                    AccessibilitySettings()
                    LocalMemorySettings(memoryStore)
                }
                SettingsSection.Sharing -> SharingSettingsCard(runtimeClient)
                SettingsSection.AppUpdate -> AppUpdateSettings()
                SettingsSection.RuntimeTools -> Unit
            }
        }
    }
}

@Composable
private fun SettingsEntryCard(
    section: SettingsSection,
    onOpen: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    section.subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onOpen, content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$252572771`)
        }
    }
}

/**
 * The model the built-in runtime calls: its provider, then the provider's API key (or, for the
 * Beta, the gateway access) and the model id.
 */
@Composable
private fun AppModelSettings(
    setupFormState: MutableState<SetupFormUiState>,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    gatewayClient: DalraVexGatewayClient,
) {
    val formState = setupFormState.value
    val provider = formState.appModelProvider
    SectionCard(title = "Runtime Model") {
        LocalModelProvider.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = option == provider,
                        role = Role.RadioButton,
                        onClick = {
                            if (option != setupFormState.value.appModelProvider) {
                                onFormStateChanged(setupFormState.value.withAppModelProvider(option))
                            }
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = option == provider, onClick = null)
                Text(option.label, modifier = Modifier.padding(start = 8.dp))
            }
        }
        if (provider == LocalModelProvider.DalraVexBeta) {
            GatewayAccessSettings(setupFormState, onFormStateChanged, gatewayClient)
        } else {
            OutlinedTextField(
                value = formState.appApiKey,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(appApiKey = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("${provider.label} API key") },
                supportingText = `ComposableSingletons$SettingsScreenKt`.`lambda$_331457947`
                    .takeIf { formState.appApiKey.isBlank() },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        OutlinedTextField(
            value = formState.appModelId,
            onValueChange = { onFormStateChanged(setupFormState.value.copy(appModelId = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("${provider.label} model") },
            placeholder = { Text(provider.defaultModel) },
            supportingText = `ComposableSingletons$SettingsScreenKt`.`lambda$1010605518`
                .takeIf { formState.appModelId.isBlank() },
            singleLine = true,
        )
    }
}

/**
 * The shell runtime in Termux, reached over SSH. This app's own key pair goes into Termux through
 * the pairing command, whose link back carries the nonce (see applySetupPairing); the connection
 * is tested, then setup installs the runtime with the model chosen above and streams its output
 * into the setup log. After a successful test the connection and install fields fold into one
 * line, which opens them again.
 */
@Composable
private fun ShellRuntimeSetupSettings(
    setupFormState: MutableState<SetupFormUiState>,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    setupRunState: MutableState<SetupRunUiState>,
    setupSshClient: JschSshMaintenanceClient,
    onRunSetupInstall: (SshConnectionConfig, DalraVexInstallConfig) -> Unit,
    onViewSetupLog: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Its signature is the one the runtime's Termux check compares with lastSshSuccessSignature.
    val capabilityDetector = remember { LocalCapabilityDetector(context) }
    val formState = setupFormState.value
    val runState = setupRunState.value
    val sshSignature = capabilityDetector.sshSuccessSignature(formState)
    val sshVerified = sshSignature.isNotBlank() && sshSignature == formState.lastSshSuccessSignature
    val editSshSettings = rememberSaveable { mutableStateOf(!sshVerified) }
    val isPreparingCommand = remember { mutableStateOf(false) }
    val isTestingSsh = remember { mutableStateOf(false) }
    val sshStatusText = remember { mutableStateOf<String?>(null) }
    val sshStatusSuccess = remember { mutableStateOf<Boolean?>(null) }
    val copiedItem = remember { mutableStateOf<String?>(null) }
    val onEnsurePairingCommand: suspend () -> String = {
        val paired = ensureSshPairingMaterial(setupFormState, onFormStateChanged)
        buildTermuxSshPairingCommand(
            publicKeyOpenSsh = paired.sshPublicKeyOpenSsh,
            setupCallbackNonce = paired.setupCallbackNonce,
        )
    }
    val runInstall = {
        val form = setupFormState.value
        onRunSetupInstall(form.toSshConnectionConfig(), form.toInstallConfig())
    }
    LaunchedEffect(Unit) { onEnsurePairingCommand() }

    SectionCard(title = "Termux SSH") {
        if (editSshSettings.value || !sshVerified) {
            val pairingCommand = if (formState.sshPublicKeyOpenSsh.isNotBlank() && formState.setupCallbackNonce.isNotBlank()) {
                buildTermuxSshPairingCommand(
                    publicKeyOpenSsh = formState.sshPublicKeyOpenSsh,
                    setupCallbackNonce = formState.setupCallbackNonce,
                )
            } else {
                ""
            }
            Text(
                "Run this in Termux; it returns here with the username.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (pairingCommand.isBlank() || isPreparingCommand.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                CommandCopyRow(
                    command = pairingCommand,
                    onCopy = {
                        scope.launch {
                            copyPairingCommand(
                                isPreparingCommand = isPreparingCommand,
                                onEnsurePairingCommand = onEnsurePairingCommand,
                                clipboard = clipboard,
                                onCommandCopied = { copiedItem.value = it },
                            )
                        }
                    },
                )
            }
            copiedItem.value?.let { item -> GatewayInfoLine(copiedItemMessage(item)) }
            OutlinedTextField(
                value = formState.host,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(host = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_1424113707`,
                singleLine = true,
            )
            OutlinedTextField(
                value = formState.port,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(port = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_5754036`,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = formState.username,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(username = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_447236915`,
                singleLine = true,
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        val form = setupFormState.value
                        testSshConnection(
                            sshClient = setupSshClient,
                            sshConfig = form.toSshConnectionConfig(),
                            onStatusTextChanged = SetSetupStatusHandler(setupRunState),
                            onFormStateChanged = onFormStateChanged,
                            formState = form,
                            currentSshSignature = capabilityDetector.sshSuccessSignature(form),
                            isTestingSsh = isTestingSsh,
                            sshStatusText = sshStatusText,
                            sshStatusSuccess = sshStatusSuccess,
                            editSshSettings = editSshSettings,
                        )
                    }
                },
                enabled = !isTestingSsh.value,
                modifier = Modifier.fillMaxWidth(),
                content = `ComposableSingletons$SettingsScreenKt`.`lambda$_401121749`,
            )
        } else {
            OutlinedButton(
                onClick = { editSshSettings.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("${formState.username}@${formState.host}:${formState.port}")
            }
        }
        sshStatusText.value?.let { text ->
            Text(
                text,
                color = if (sshStatusSuccess.value == false) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    SectionCard(title = "Shell Runtime") {
        if (editSshSettings.value || !sshVerified) {
            OutlinedTextField(
                value = formState.repoUrl,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(repoUrl = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_1957204495`,
                singleLine = true,
            )
            OutlinedTextField(
                value = formState.repoBranch,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(repoBranch = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$1342591784`,
                singleLine = true,
            )
            OutlinedTextField(
                value = formState.installDir,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(installDir = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$586825961`,
                singleLine = true,
            )
            OutlinedTextField(
                value = formState.companionPort,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(companionPort = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_168939862`,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = formState.gatewayPort,
                onValueChange = { onFormStateChanged(setupFormState.value.copy(gatewayPort = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$SettingsScreenKt`.`lambda$_924705685`,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            if (sshVerified) {
                TextButton(
                    onClick = { editSshSettings.value = false },
                    content = `ComposableSingletons$SettingsScreenKt`.`lambda$1806216987`,
                )
            }
        }
        OutlinedTextField(
            value = formState.proxyUrl,
            onValueChange = { onFormStateChanged(setupFormState.value.copy(proxyUrl = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenKt`.`lambda$128801229`,
            placeholder = `ComposableSingletons$SettingsScreenKt`.`lambda$1937214892`,
            singleLine = true,
        )
        Button(
            onClick = runInstall,
            enabled = !runState.isBusy,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$615098378`,
        )
        // The script is pasted into Termux to be run there, so it carries the real key and token.
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(buildInstallScript(setupFormState.value.toInstallConfig(), maskSecrets = false)))
                copiedItem.value = "manual-script"
            },
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$_205706996`,
        )
        if (runState.isBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (runState.statusText.isNotBlank()) {
            GatewayInfoLine(runState.statusText)
        }
        OutlinedButton(
            onClick = onViewSetupLog,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$_1753297408`,
        )
    }

    // The Telegram channel is configured by the install script, so applying it runs setup again.
    SectionCard(title = "Telegram") {
        OutlinedTextField(
            value = formState.telegramBotToken,
            onValueChange = { onFormStateChanged(setupFormState.value.copy(telegramBotToken = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenKt`.`lambda$_912345880`,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            value = formState.telegramUserId,
            onValueChange = { onFormStateChanged(setupFormState.value.copy(telegramUserId = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenKt`.`lambda$_1907516897`,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedButton(
            onClick = runInstall,
            enabled = formState.telegramBotToken.isNotBlank() && !runState.isBusy,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$_2114096741`,
        )
    }
}

/**
 * The built-in ADB bridge: the endpoint of the phone's wireless debugging. Saving the endpoint
 * tests it at once; a passed check enables the bridge, which gives the agent its ADB tools.
 */
@Composable
private fun BuiltInAdbSettings() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val adbStore = remember { LocalAdbStore(context) }
    val adbClient = remember { LocalAdbClient(adbStore) }
    val adbConfig = remember { mutableStateOf(adbStore.load()) }
    val adbHost = remember { mutableStateOf(adbConfig.value.host) }
    val adbPort = remember { mutableStateOf(adbConfig.value.port.toString()) }
    val adbStatusText = remember { mutableStateOf(adbConfig.value.lastStatus) }
    val isTestingAdb = remember { mutableStateOf(false) }

    SectionCard(title = "Built-in ADB") {
        OutlinedTextField(
            value = adbHost.value,
            onValueChange = { adbHost.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$1564756514`,
            singleLine = true,
        )
        OutlinedTextField(
            value = adbPort.value,
            onValueChange = { adbPort.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$1010265355`,
            placeholder = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$602241740`,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        if (isTestingAdb.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Button(
            onClick = {
                isTestingAdb.value = true
                adbStore.save(
                    adbStore.load().copy(
                        host = adbHost.value.trim(),
                        port = adbPort.value.trim().toIntOrNull() ?: adbConfig.value.port,
                    ),
                )
                scope.launch {
                    runAdbCheck(adbClient, adbStore, null, adbConfig, adbHost, adbPort, adbStatusText, isTestingAdb)
                }
            },
            enabled = !isTestingAdb.value,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$-1723251610`,
        )
        OutlinedButton(
            onClick = { context.openSystemSettings(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) },
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$1199873861`,
        )
        if (adbStatusText.value.isNotBlank()) {
            GatewayInfoLine(adbStatusText.value)
        }
    }
}

/**
 * Generates the SSH key pair and the pairing link's nonce when the form has none yet and saves
 * them, so the pairing command stays the same from one visit to the next.
 */
private suspend fun ensureSshPairingMaterial(
    setupFormState: MutableState<SetupFormUiState>,
    onFormStateChanged: (SetupFormUiState) -> Unit,
): SetupFormUiState {
    if (setupFormState.value.sshPrivateKeyPem.isBlank() || setupFormState.value.sshPublicKeyOpenSsh.isBlank()) {
        val keys = generateSshKeyMaterialInBackground()
        onFormStateChanged(
            setupFormState.value.copy(sshPrivateKeyPem = keys.privateKeyPem, sshPublicKeyOpenSsh = keys.publicKeyOpenSsh),
        )
    }
    if (setupFormState.value.setupCallbackNonce.isBlank()) {
        onFormStateChanged(setupFormState.value.copy(setupCallbackNonce = generateSetupCallbackNonce()))
    }
    return setupFormState.value
}

private fun copiedItemMessage(item: String): String = when (item) {
    "pairing-command" -> "Pairing command copied."
    "pairing-command-failed" -> "Unable to copy the pairing command."
    else -> "Manual script copied."
}

/**
 * The install uses the model chosen in Runtime Model: its key and model go with the install
 * provider of the same name. The Beta has no install provider, so it installs with Skip. Ports
 * that aren't numbers fall back to the defaults.
 */
private fun SetupFormUiState.toInstallConfig(): DalraVexInstallConfig = DalraVexInstallConfig(
    repoUrl = repoUrl,
    repoBranch = repoBranch,
    installDir = installDir,
    proxyUrl = proxyUrl.trim(),
    provider = InstallAuthProvider.entries.firstOrNull { it.name == appModelProvider.name } ?: InstallAuthProvider.Skip,
    apiKey = appApiKey.trim(),
    modelId = appModelId.trim(),
    telegramBotToken = telegramBotToken.trim(),
    telegramUserId = telegramUserId.trim(),
    companionPort = companionPort.trim().toIntOrNull() ?: 8765,
    gatewayPort = gatewayPort.trim().toIntOrNull() ?: 18789,
    installOcr = installOcr,
)

/**
 * The key typed for the old provider is kept in appApiKeys and the new provider's saved key comes
 * back; the model goes to the new provider's default, since a model id belongs to its provider.
 * The Beta has no key slot of its own.
 */
private fun SetupFormUiState.withAppModelProvider(provider: LocalModelProvider): SetupFormUiState {
    val keys = if (appModelProvider == LocalModelProvider.DalraVexBeta) {
        appApiKeys
    } else {
        appApiKeys + (appModelProvider to appApiKey)
    }
    return copy(
        appModelProvider = provider,
        appApiKey = keys[provider].orEmpty(),
        appApiKeys = keys,
        appModelId = provider.defaultModel,
    )
}

/**
 * Beta access: an invitation code is redeemed for an access token, which then shows its quota and
 * can be removed. An expired token asks for a new code.
 */
@Composable
private fun GatewayAccessSettings(
    setupFormState: MutableState<SetupFormUiState>,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    gatewayClient: DalraVexGatewayClient,
) {
    val scope = rememberCoroutineScope()
    val formState = setupFormState.value
    val gatewayBusy = remember { mutableStateOf(false) }
    val gatewayStatusText = remember { mutableStateOf("") }
    val gatewayStatusIsError = remember { mutableStateOf(false) }
    val inviteCode = remember { mutableStateOf("") }
    val gatewayQuota = remember { mutableStateOf<DalraVexGatewayQuota?>(null) }
    val showRemoveDialog = remember { mutableStateOf(false) }
    val accessUsable = isGatewayAccessUsable(formState.gatewayAccessToken, formState.gatewayAccessTokenExpiresAt)

    // The quota is only known after a fetch, so it is asked for when this part appears with access
    // in place.
    LaunchedEffect(Unit) {
        if (accessUsable) {
            refreshGatewayQuota(
                formState = setupFormState.value,
                gatewayClient = gatewayClient,
                onFormStateChanged = onFormStateChanged,
                gatewayBusy = gatewayBusy,
                gatewayQuota = gatewayQuota,
                gatewayStatusText = gatewayStatusText,
                gatewayStatusIsError = gatewayStatusIsError,
            )
        }
    }

    if (gatewayBusy.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    if (accessUsable) {
        formatGatewayTimestamp(formState.gatewayAccessTokenExpiresAt).takeIf { it.isNotBlank() }?.let { expiresAt ->
            GatewayInfoLine("Access expires: $expiresAt")
        }
        gatewayQuota.value?.let { quota -> GatewayQuotaSummary(quota) }
        OutlinedButton(
            onClick = { showRemoveDialog.value = true },
            enabled = !gatewayBusy.value,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$1610792728`,
        )
    } else {
        OutlinedTextField(
            value = inviteCode.value,
            onValueChange = { inviteCode.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !gatewayBusy.value,
            label = `ComposableSingletons$SettingsScreenKt`.`lambda$1756703858`,
            singleLine = true,
        )
        Button(
            onClick = {
                scope.launch {
                    activateGatewayInvite(
                        gatewayClient = gatewayClient,
                        onFormStateChanged = onFormStateChanged,
                        formState = setupFormState.value,
                        gatewayBusy = gatewayBusy,
                        gatewayStatusText = gatewayStatusText,
                        gatewayStatusIsError = gatewayStatusIsError,
                        inviteCode = inviteCode,
                        gatewayQuota = gatewayQuota,
                    )
                    // setupFormState already holds the token the activation stored, so the
                    // refresh asks with it.
                    if (!gatewayStatusIsError.value) {
                        refreshGatewayQuotaAfterActivation(
                            formState = setupFormState.value,
                            gatewayClient = gatewayClient,
                            onFormStateChanged = onFormStateChanged,
                            gatewayBusy = gatewayBusy,
                            gatewayQuota = gatewayQuota,
                            gatewayStatusText = gatewayStatusText,
                            gatewayStatusIsError = gatewayStatusIsError,
                        )
                    }
                }
            },
            enabled = inviteCode.value.isNotBlank() && !gatewayBusy.value,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenKt`.`lambda$_79622820`,
        )
    }
    if (gatewayStatusText.value.isNotBlank()) {
        Text(
            gatewayStatusText.value,
            color = if (gatewayStatusIsError.value) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (showRemoveDialog.value) {
        AlertDialog(
            onDismissRequest = { showRemoveDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveDialog.value = false
                        gatewayQuota.value = null
                        gatewayStatusText.value = ""
                        gatewayStatusIsError.value = false
                        onFormStateChanged(
                            setupFormState.value.copy(gatewayAccessToken = "", gatewayAccessTokenExpiresAt = ""),
                        )
                    },
                    content = `ComposableSingletons$SettingsScreenKt`.`lambda$1134299241`,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showRemoveDialog.value = false },
                    content = `ComposableSingletons$SettingsScreenKt`.`lambda$523030183`,
                )
            },
            title = `ComposableSingletons$SettingsScreenKt`.`lambda$_727555646`,
            text = `ComposableSingletons$SettingsScreenKt`.`lambda$_1033190175`,
        )
    }
}

/**
 * A limit of 0 means the gateway sent none, so only the count is shown.
 */
@Composable
private fun GatewayQuotaSummary(quota: DalraVexGatewayQuota) {
    fun countOf(count: Long, limit: Long): String =
        if (limit > 0) "${formatGatewayCount(count)} / ${formatGatewayCount(limit)}" else formatGatewayCount(count)

    GatewayInfoLine(
        "Requests today: ${countOf(quota.dailyRequestCount, quota.dailyRequestSoftLimit)}" +
            if (quota.dailySoftLimitExceeded) " (soft limit exceeded)" else "",
    )
    formatGatewayTimestamp(quota.dailyResetsAt).takeIf { it.isNotBlank() }?.let { GatewayInfoLine("Daily reset: $it") }
    GatewayInfoLine(
        "Requests this month: ${countOf(quota.monthlyRequestCount, quota.monthlyRequestLimit)}" +
            if (quota.monthlyRequestLimit > 0) ", ${formatGatewayCount(quota.monthlyRequestsRemaining)} left" else "",
    )
    formatGatewayTimestamp(quota.monthlyResetsAt).takeIf { it.isNotBlank() }?.let { GatewayInfoLine("Monthly reset: $it") }
    GatewayInfoLine(
        "Tokens: ${formatGatewayCount(quota.totalTokens)} total, ${formatGatewayCount(quota.inputTokens)} input, " +
            "${formatGatewayCount(quota.outputTokens)} output, ${formatGatewayCount(quota.reasoningTokens)} reasoning",
    )
    GatewayInfoLine("Cache: ${formatGatewayCacheUsage(quota.cachedTokens, quota.inputTokens)}")
}

@Composable
private fun GatewayInfoLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The memory the built-in runtime keeps on this phone: save a note, filter the saved entries by
 * text, and delete them. The list is read from the store on entry and after each change.
 */
@Composable
private fun LocalMemorySettings(store: LocalMemoryStore) {
    val entries = remember { mutableStateOf(emptyList<LocalMemoryItem>()) }
    val newMemory = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val refresh = localMemoryRefreshAction(store, entries)
    LaunchedEffect(store) { refresh() }

    SectionCard(title = "Local Memory") {
        OutlinedTextField(
            value = newMemory.value,
            onValueChange = { newMemory.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$-2106538117`,
            minLines = 2,
        )
        Button(
            onClick = {
                // Saved as the runtime's own user-visible memory writes are, so it reads the same.
                store.writeVisible(newMemory.value, sourceToolId = "memory_write_user_visible")
                newMemory.value = ""
                refresh()
            },
            enabled = newMemory.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$-1475388827`,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                label = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$1904745252`,
                singleLine = true,
            )
            OutlinedButton(onClick = refresh, content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$-395334380`)
        }
        val needle = query.value.trim()
        entries.value
            .filter { item ->
                needle.isBlank() ||
                    item.text.contains(needle, ignoreCase = true) ||
                    item.sourceTitle.orEmpty().contains(needle, ignoreCase = true) ||
                    item.tags.any { it.contains(needle, ignoreCase = true) }
            }
            .forEach { item ->
                LocalMemoryEntryRow(
                    item = item,
                    onDelete = {
                        store.delete(item.id)
                        refresh()
                    },
                )
            }
    }
}

@Composable
private fun LocalMemoryEntryRow(
    item: LocalMemoryItem,
    onDelete: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                item.sourceTitle ?: item.kind,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(item.text, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
            item.sourceUrl?.let { url ->
                Text(url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        TextButton(onClick = onDelete, content = `ComposableSingletons$SettingsScreenComponentsKt`.`lambda$7001807`)
    }
}
