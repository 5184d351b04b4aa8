package com.taldebex

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Two-step onboarding card: add the BIOS first, then a game.
@Composable
private fun SetupCard(
    hasBios: Boolean,
    anyReady: Boolean,
    onBios: () -> Unit,
    onLibrary: () -> Unit,
    modifier: Modifier) {
    Panel(modifier) {
        Kicker("Get set up")
        Spacer(Modifier.height(4.dp))
        Text(
            "Two steps to your first game",
            color = Palette.text, fontSize = 18.sp,
            fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        // Step 1 stays next whenever the BIOS is missing, even if games are ready.
        SetupStep(
            1, "Add the Neo Geo BIOS",
            "neogeo.zip, from your library or this phone",
            hasBios, "Add", onBios, next = !hasBios)
        Spacer(Modifier.height(12.dp))
        // Step 2 is marked next only once the BIOS is present, so at most one step is next at a
        // time; when both are done, neither is.
        SetupStep(
            2, "Add a game",
            "Tap one below, or get them from your library",
            anyReady, "Library", onLibrary,
            next = hasBios && !anyReady)
    }
}
