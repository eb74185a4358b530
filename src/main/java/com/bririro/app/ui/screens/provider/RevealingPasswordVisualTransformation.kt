/*
 * Shows password text as asterisks, with at most the character at revealedIndex left visible; for
 * example, "abc" with index 1 shows "*b*".
 */
package com.bririro.app.ui.screens.provider

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class RevealingPasswordVisualTransformation(
    private val revealedIndex: Int?
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val masked = buildString(text.length) {
            text.text.forEachIndexed { index, char ->
                append(if (index == revealedIndex) char else '*')
            }
        }
        // Each character becomes exactly one output character, so offsets map one-to-one. A null
        // or out-of-range index masks every character.
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }
}
