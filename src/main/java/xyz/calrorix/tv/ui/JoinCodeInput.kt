package xyz.calrorix.tv.ui

import androidx.compose.runtime.MutableState

/**
 * Join-code field value change. Uppercases and keeps only letters, digits
 * and dashes (at most 12 chars), then clears the error.
 */
internal class JoinCodeInput(
    private val code: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Example: "ab-c d" becomes "AB-CD". isLetterOrDigit also admits non-ASCII letters and
        // digits.
        code.value = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' }.take(12)
        error.value = ""
    }
}
