/*
 * A two-answer alert built from plain strings. It keeps no visibility state of its own, so the
 * caller decides when it is composed and must stop composing it for it to close.
 */
package com.callelia.desktop.ui.controls

import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.callelia.desktop.Colors

/** A question with two answers: [confirm] (in red) and [dismiss], which closing the dialog also gives. */
@Composable
fun QuestionDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, dismiss: String, onDismiss: () -> Unit) {
    // Both buttons only call back; neither one hides the dialog by itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { MediumText(text = title, fontSize = 16) },
        text = { RegularText(text = text, fontSize = 14, textAlign = TextAlign.Start) },
        confirmButton = { TextButton(onClick = onConfirm) { MediumText(text = confirm, fontSize = 14, color = Colors.CalleliaRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { MediumText(text = dismiss, fontSize = 14) } },
    )
}
