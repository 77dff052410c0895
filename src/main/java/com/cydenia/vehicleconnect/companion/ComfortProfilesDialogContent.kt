/*
 * Renders a scrollable dialog body that shows either the driver profile list, when no profile is
 * open, or the saved comfort preferences of the open profile. It never sends commands itself:
 * every action only writes into the MutableState holders the caller passes in (selectedId,
 * editing, deleting, name, create, confirmation). Receipts in sent, keyed by preference action,
 * are shown under each preference and counted at the end. Busy disables the profile actions, while
 * only ready gates applying a preference.
 */
package com.cydenia.vehicleconnect.companion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.cydenia.jconnect.protocol.ComfortPreference

// Conteúdo do diálogo de perfis de conforto: lista de perfis ou ajustes do perfil aberto
private class ComfortProfilesDialogContent(
    private val busy: Boolean,
    private val state: VehicleState,
    private val model: CompanionUiModel,
    private val profile: RemoteDriverProfile?,
    private val sent: SnapshotStateMap<String, CloudControlReceipt>,
    private val ready: Boolean,
    private val selectedId: MutableState<String?>,
    private val editing: MutableState<RemoteDriverProfile?>,
    private val deleting: MutableState<RemoteDriverProfile?>,
    private val name: MutableState<String>,
    private val create: MutableState<Boolean>,
    private val options: List<CloudControlOption>,
    private val confirmation: MutableState<CloudControlIntent?>,
) {

    /**
     * Being an operator fun, the instance is called like a function. It reads the constructor
     * values on every composition, so the caller must rebuild the object to change what is shown.
     */
    @Composable
    operator fun invoke() {
        // The scroll position comes from rememberScrollState, so it survives recomposition. Long
        // preference lists scroll inside the dialog instead of overflowing it.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(state = rememberScrollState()),

            verticalArrangement = Arrangement.spacedBy(space = 12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Above the content come, in order, a progress bar while busy, then the profile status
            // error, then the cloud control error.
            if (busy) LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),

                )
            val profilesError = state.profilesStatus.error
            if (profilesError != null) Text(
                text = profilesError,
                color = MaterialTheme.colorScheme.error
            )
            val cloudControlError = model.cloudControlError
            if (cloudControlError != null) Text(
                text = cloudControlError,
                color = MaterialTheme.colorScheme.error
            )
            // A null profile selects list mode and a non-null one selects the preference view.
            if (profile == null) {
                for (p in state.profiles) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),

                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Tapping the id only stores p.profileId in selectedId; the caller decides
                        // what selecting means.
                        TextButton(
                            onClick = {
                                selectedId.value = p.profileId
                            },
                            modifier = Modifier.weight(weight = 1f),
                            enabled = !busy,

                        ) {
                            Text(text = p.profileId)
                        }
                        // Editing needs comfortSupported on that profile. The whole profile object
                        // is placed in editing.
                        IconButton(
                            onClick = {
                                editing.value = p
                            },
                            enabled = !busy && p.comfortSupported,


                            ) {
                            Icon(imageVector = Icons.Default.Edit, contentDescription = "Editar")
                        }
                        // Delete is disabled while only one profile exists, so the list cannot be
                        // emptied from here. Tapping it only records the profile in deleting.
                        IconButton(
                            onClick = {
                                deleting.value = p
                            },
                            enabled = !busy && state.profiles.size > 1,


                            ) {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = "Excluir")
                        }
                    }
                }
                // One unsupported profile is enough to show the update hint.
                if (state.profiles.any { !it.comfortSupported }) {
                    Text(text = "Atualize o serviço JConnect para salvar preferências de conforto.")
                }
                // Thanks to remember, the lambda is created once and reused across recompositions.
                // It clears name before raising create, so the new-profile form starts blank.
                val onCreate = remember {
                    {
                        name.value = ""
                        create.value = true
                    }
                }
                // Creation needs between 1 and 7 existing profiles, all comfort-capable, and no
                // busy state. For example, 0 profiles or 8 profiles both disable the button, and
                // so does 3 profiles where one lacks support.
                val canCreate = !busy && state.profiles.size in 1..7 &&
                        state.profiles.all { it.comfortSupported }
                TextButton(
                    onClick = onCreate,
                    enabled = canCreate,


                    ) {
                    Text(text = "Novo perfil")
                }
            } else {
                // An empty settings list still shows the status lines and the edit button below.
                if (profile.comfortSettings.isEmpty()) {
                    Text(text = "Nenhum ajuste de conforto salvo.")
                }
                for (preference: ComfortPreference in profile.comfortSettings) {
                    Column(
                        modifier = Modifier,

                        verticalArrangement = Arrangement.spacedBy(space = 4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),

                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Column(
                                modifier = Modifier.weight(weight = 1f),

                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Map.getValue throws NoSuchElementException when the action has
                                // no entry, so every preference action needs a label in
                                // CONTROL_LABELS.
                                Text(
                                    text = CONTROL_LABELS.getValue(preference.action),
                                    style = MaterialTheme.typography.labelLarge
                                )
                                Text(text = preference.label())
                            }
                            // toControl(options) turns the preference into an intent from the
                            // currently available options, and null means no matching option. The
                            // button only stores the intent in confirmation for the caller to
                            // confirm. Enabling depends on ready and a non-null intent, not on
                            // busy.
                            IconButton(
                                onClick = {
                                    confirmation.value = preference.toControl(options)
                                },
                                enabled = ready && preference.toControl(
                                    options
                                ) != null,


                                ) {
                                Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Aplicar")
                            }
                        }
                        // The receipt is looked up by action, so two preferences with the same
                        // action show the same receipt message.
                        val receipt: CloudControlReceipt? = sent[preference.action]
                        if (receipt != null) {
                            Text(
                                text = receipt.message,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // This is the same null check that disables the apply button, so a greyed
                        // button always comes with this explanation.
                        if (preference.toControl(options) == null) {
                            Text(
                                text = "Ajuste indisponível neste momento",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        HorizontalDivider()
                    }
                }
                // sent.size counts distinct actions with receipts, giving for example "2 de 5"
                // after two of five preferences were requested.
                if (sent.isNotEmpty()) {
                    Text(
                        text = "Ajustes solicitados: ${sent.size} de ${profile.comfortSettings.size}",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // The waiting hint only appears when there is something to apply.
                if (!ready && profile.comfortSettings.isNotEmpty()) Text(text = "Aguarde a conexão ou o envio em andamento.")
                // This reopens editing for the profile currently shown, under the same
                // comfortSupported and busy rules as the list's edit icon.
                TextButton(
                    onClick = {
                        editing.value = profile
                    },
                    enabled = !busy && profile.comfortSupported,

                    ) {
                    Text(text = "Editar conforto")
                }
            }
        }
    }
}
