/*
 * Renders the library unlock form inside a column: a lock badge, a heading and hint text, a masked
 * key field, an optional address field, an error line, an unlock button and a link that asks for
 * the address field. The caller holds the key, the address and whether the address field shows,
 * and passes them in. Edits and clicks go back out through the constructor callbacks, and
 * connecting needs both key and address to be non-blank.
 */
package com.taldebex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the current key, address and error state plus the callbacks; edits leave through onKey and
 * onUrl rather than being stored here.
 */
internal class LibraryPanelContent(
    private val key: String,
    private val onKey: (String) -> Unit,
    private val url: String,
    private val onConnect: () -> Unit,
    private val showUrl: Boolean,
    private val onUrl: (String) -> Unit,
    private val ui: LibraryUi,
    private val onShowUrl: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Palette.gold.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            LockIcon(Modifier.size(22.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Unlock your library",
            color = Palette.text,
            fontSize = 20.sp,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Enter your library key to download your games. It stays on this phone.",
            color = Palette.muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(16.dp))
        // Keyboard submit action that checks the same non-blank rule as the button, so submitting
        // with an empty or all-space key or address does nothing; keyed on key, url and onConnect
        // so the check reads current values.
        val connect = remember(key, url, onConnect) { {
            if (key.isNotBlank() && url.isNotBlank()) onConnect()
        } }
        // The key is masked, and submitting from the keyboard runs the guarded connect rather than
        // onConnect directly.
        ArcadeField(key, onKey, "Key", placeholder = "••••••••", mask = true, onSubmit = connect)
        // The address field appears only while showUrl is true, and its edits go to onUrl.
        if (showUrl) {
            Spacer(Modifier.height(12.dp))
            ArcadeField(url, onUrl, "Library address", keyboard = KeyboardType.Uri)
        }
        // The error row is drawn only when ui.error is non-null, showing that message in red
        // beside a red dot.
        ui.error?.let {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusDot(Palette.red)
                Spacer(Modifier.width(8.dp))
                Text(
                    it,
                    color = Palette.red,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // Enabled only when key and url both contain non-whitespace text, so a key of "  " keeps
        // the button disabled.
        GoldButton(
            "Unlock",
            onConnect,
            Modifier.fillMaxWidth(),
            enabled = key.isNotBlank() && url.isNotBlank(),
        )
        // The link shows only while the address field is hidden; the inner padding enlarges the
        // clickable area around the text.
        if (!showUrl) {
            Text(
                "Use another library",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onShowUrl)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = Palette.muted,
                fontSize = 13.sp,
            )
        }
    }
}
