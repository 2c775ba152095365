/*
 * Holds fixed ARGB colours for a dark palette, a translucent wash and each status tone, plus icon
 * bitmaps read from classpath resources. Only the icons do work: each is decoded on first access
 * through lazy and then kept.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap

// Dark theme palette.
object ConductorChromeTokens {
    val bg: Color = Color(0xFF1E1F24)
    val bg2: Color = Color(0xFF2A2C33)
    val text: Color = Color(0xFFE8E9ED)
    val textMuted: Color = Color(0xFFA0A3AE)
    val TextDim: Color = Color(0xFF6B6E78)
    val Indigo: Color = Color(0xFF7C83FF)
    val isGlass: Boolean = false

    object PillBg {
        val indigoFg: Color = Color(0xFFAEB3FF)
    }
}

object GlassFills {
    val wash: Color = Color(0x22FFFFFF)
}

/**
 * Reads the resource through the thread's context class loader and decodes it; a missing resource
 * throws at !!, and use closes the stream either way.
 */
private fun loadIcon(path: String): ImageBitmap =
    Thread.currentThread().contextClassLoader.getResourceAsStream(path)!!
        .use { it.readBytes().decodeToImageBitmap() }

// White 32x32 shapes, coloured through tint.
object ConductorIcons {
    val Clock: ImageBitmap by lazy { loadIcon("icons/clock.png") }
    val folder: ImageBitmap by lazy { loadIcon("icons/folder.png") }
    val chevron: ImageBitmap by lazy { loadIcon("icons/chevron.png") }
    val check: ImageBitmap by lazy { loadIcon("icons/check.png") }
    val plus: ImageBitmap by lazy { loadIcon("icons/plus.png") }
}

enum class StatusTone(val color: Color) {
    Off(Color(0xFF5A5D66)),
    Idle(Color(0xFF8A8D96)),
    Loading(Color(0xFFE0A526)),
    Active(Color(0xFF4C9AFF)),
    Success(Color(0xFF3FB950)),
    Failed(Color(0xFFF85149)),
}
