/*
 * Small styled controls shared by the screens. Colours come from ConductorChromeTokens through the
 * alias T, and most controls share one 8 dp rounded shape, so changing Rounded or a token restyles
 * them all. Each control clips before drawing its background and padding, so fills follow the
 * rounded corners and padding sits inside them.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val T = ConductorChromeTokens
/**
 * One shape shared by cards, chips, buttons and text fields.
 */
private val Rounded = RoundedCornerShape(8.dp)

/**
 * Test tags let UI tests find nodes by these ids, such as scenario.steps.
 */
fun Modifier.uiId(id: String): Modifier = this.testTag(id)

/**
 * The same rounded bg2 backing as InsetCard, with tighter 4 dp padding.
 */
fun Modifier.pillControl(): Modifier = this.clip(Rounded).background(T.bg2).padding(4.dp)

@Composable
fun InsetCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.clip(Rounded).background(T.bg2).padding(8.dp), content = content)
}

@Composable
fun AddChip(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping before clickable keeps the press indication inside the rounded shape. The fill is
    // indigo at 12% opacity.
    Box(
        modifier.clip(Rounded).background(T.Indigo.copy(alpha = 0.12f))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text("+ $label", color = T.Indigo, fontSize = 12.sp)
    }
}

/**
 * An alias that forwards every argument to ConductorTextField unchanged.
 */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) =
    ConductorTextField(value, onValueChange, placeholder, modifier)

@Composable
fun ConductorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // singleLine keeps the field to one line.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.clip(Rounded).background(T.bg2).padding(6.dp),
        singleLine = true,
        textStyle = TextStyle(color = T.text, fontSize = 13.sp),
        cursorBrush = SolidColor(T.Indigo),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while value is empty. inner() is still drawn over it,
                // so the cursor stays visible.
                if (value.isEmpty()) Text(placeholder, color = T.textMuted, fontSize = 13.sp)
                inner()
            }
        },
    )
}

@Composable
fun ConductorButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(onClick, modifier) { Text(label, color = T.text, fontSize = 13.sp) }
}

@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // clickable comes before background and padding, so the whole padded area responds. The fill
    // is indigo at 25% opacity, stronger than AddChip's 12%.
    Box(
        modifier.clip(Rounded).clickable(role = Role.Button, onClick = onClick)
            .background(T.Indigo.copy(alpha = 0.25f)).padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * TooltipArea is an experimental API, hence the opt-in. The tooltip shows the text on a small dark
 * rounded box.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChromeTooltip(text: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xEE111216)).padding(6.dp, 3.dp)) {
                Text(text, color = T.text, fontSize = 11.sp)
            }
        },
        content = content,
    )
}

@Composable
fun HDivider(modifier: Modifier = Modifier) {
    // A 1 dp line across the full width, in TextDim at 40% opacity.
    Box(modifier.fillMaxWidth().height(1.dp).background(T.TextDim.copy(alpha = 0.4f)))
}

@Composable
fun Icon(
    icon: ImageBitmap,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = 16.dp,
    tint: Color = Color.Unspecified,
) {
    // A tint is applied only for a specified colour, so the default Color.Unspecified keeps the
    // image's own colours.
    Image(
        icon,
        contentDescription,
        modifier.size(size),
        colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null,
    )
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    content: @Composable () -> Unit,
) {
    // Clipped to a circle before clickable, so clicks and the press indication follow the circle.
    // The semantics give screen readers a description, since the content may be only an image.
    Box(
        modifier.size(size).clip(CircleShape).clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
fun StatusDot(tone: StatusTone, modifier: Modifier = Modifier, size: Dp = 8.dp) {
    // The colour comes entirely from tone.color, and the default size is 8 dp.
    Box(modifier.size(size).clip(CircleShape).background(tone.color))
}
