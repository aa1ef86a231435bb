/*
 * Renders the licence activation screen as a scrolling list: a title, a card showing the device ID
 * with a copy action, an activation card with an optional Telegram link, a masked code field and
 * an activate button, and, only for an unknown licence state, a card with a refresh action. All
 * state comes in as parameters and every user action goes out through a callback, so the caller
 * owns the code text, busy flag and message. Links open through the private openUrl helper, and
 * copyDeviceIdToClipboard is a separate Context extension for copying the ID.
 */
package ae.mimeren.ivi.ui.onboarding

import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.licence.LicenceState
import ae.mimeren.ivi.ui.components.DolphinAction
import ae.mimeren.ivi.ui.components.DolphinCard
import ae.mimeren.ivi.ui.theme.Dolphin
import ae.mimeren.ivi.ui.theme.monoValue
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the code field shows only the code parameter, so the caller must feed each value from
 * onCodeChanged back in as code or typed text will not appear.
 */
@Composable
fun LicenceOnboardingScreen(
    licenceState: LicenceState,
    deviceId: String,
    telegramUri: String,
    code: String,
    busy: Boolean,
    message: String,
    onCodeChanged: (String) -> Unit,
    onActivate: () -> Unit,
    onOpenTelegram: () -> Unit,
    onCopyDeviceId: () -> Unit,
    onReload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once during composition, because LocalContext cannot be read inside the non-composable
    // onClick lambda below.
    val context = LocalContext.current

    // Each item block is one list entry, separated from the next by 18dp of spacing.
    LazyColumn(
        modifier = modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            Text(
                text = stringResource(R.string.licence_title),
                style = MaterialTheme.typography.headlineSmall,
                color = Dolphin.colors.textPrimary,
            )
        }
        // Both cards sit in one Column inside one item, so they scroll as a single list entry with
        // no list spacing between them.
        item {
            Column {
                DolphinCard {
                    Text(
                        text = stringResource(R.string.licence_device_id),
                        style = MaterialTheme.typography.titleMedium,
                        color = Dolphin.colors.textPrimary,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Clipping is applied before padding, so the rounded shape covers the padded
                    // area.
                    Text(
                        text = deviceId,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .padding(vertical = 16.dp),
                        textAlign = TextAlign.Center,
                        style = monoValue.copy(
                            fontSize = 18.sp,
                            letterSpacing = 1.5.sp,
                        ),
                        color = Dolphin.colors.status.info,
                    )
                    Spacer(Modifier.height(12.dp))
                    DolphinAction(
                        text = stringResource(R.string.action_copy_device_id),
                        icon = Icons.Filled.ContentCopy,
                        onClick = onCopyDeviceId,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.licence_price),
                        style = MaterialTheme.typography.titleMedium,
                        color = Dolphin.colors.textPrimary,
                    )
                }
                DolphinCard {
                    // A blank URI hides the Telegram button and its spacer. For example, " "
                    // counts as blank.
                    if (telegramUri.isNotBlank()) {
                        DolphinAction(
                            text = stringResource(R.string.licence_open_telegram),
                            onClick = {
                                context.openUrl(telegramUri)
                                onOpenTelegram()
                            },
                            primary = false,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // Masking changes only how the text is displayed. onCodeChanged still receives
                    // the plain text.
                    OutlinedTextField(
                        value = code,
                        onValueChange = onCodeChanged,
                        label = { Text(stringResource(R.string.licence_code_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The message line and its spacer appear only for a non-blank message.
                    if (message.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = message,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Dolphin.colors.status.warn,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The label switches with busy. The button is enabled only when not busy and
                    // the code is non-blank. With busy=false and code="  " it stays disabled,
                    // which keeps empty codes from being submitted.
                    DolphinAction(
                        text = stringResource(if (busy) R.string.licence_checking else R.string.licence_activate),
                        busy = busy,
                        enabled = !busy && code.isNotBlank(),
                        onClick = onActivate,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // Only LicenceState.Unknown adds this card. Any other state leaves the list with just the
        // title and activation entries.
        if (licenceState is LicenceState.Unknown) {
            item {
                DolphinCard(
                    header = { Text(stringResource(R.string.licence_server_title)) },
                ) {
                    Text(
                        text = stringResource(R.string.licence_server_body),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    DolphinAction(
                        text = stringResource(R.string.action_refresh),
                        icon = Icons.Filled.Refresh,
                        onClick = onReload,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Asks the system to view the URL. It returns without error whether or not an app handled it.
 */
private fun Context.openUrl(url: String) {
    // Returns early for a blank URL, so an empty link never produces an intent. The caller already
    // checks this, and the check keeps the helper correct on its own.
    if (url.isBlank()) return

    // Failures (e.g. no app to handle the link) are silently ignored.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when this Context is not an Activity, where
        // starting an activity without a new task fails.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Copies the ID as plain text to the primary clip and confirms with a short toast.
 */
fun Context.copyDeviceIdToClipboard(deviceId: String) {
    // If the service cannot be cast to ClipboardManager, the function returns before setting the
    // clip or showing any toast.
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("Nimbus device ID", deviceId))
    // Shown only after setPrimaryClip has returned, so the toast follows the copy.
    Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show()
}
