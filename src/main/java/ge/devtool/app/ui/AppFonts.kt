/*
 * Holds the monospace family used for the log dialog and Mermaid text.
 */
package ge.devtool.app.ui

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    val mono: FontFamily = FontFamily.Monospace
}
