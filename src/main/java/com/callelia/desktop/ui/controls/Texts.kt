/*
 * Renders text with shared defaults. CustomText resolves its content from an annotated string, a
 * string resource or a plain string, then draws it through the Material Text composable.
 * MediumText, RegularText, LightText and MonoSpaceText each choose only a font family and forward
 * every other argument to it unchanged. All of them default to white, centered text with a 20 sp
 * line height, and clipped lines end with an ellipsis. The wrappers have no annotated-string
 * parameter, so styled spans are reachable only by calling CustomText directly.
 */
package com.callelia.desktop.ui.controls

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.callelia.desktop.lightFont
import com.callelia.desktop.mediumFont
import com.callelia.desktop.monoSpaceFont
import com.callelia.desktop.regularFont
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Each content source is optional; when all three are null, an empty string is drawn. allCaps
 * applies only to the resource or plain text, using Kotlin's locale-independent uppercase, so "ok"
 * becomes "OK". A passed annotated string keeps its casing and spans.
 */
@Composable
fun CustomText(
    modifier: Modifier = Modifier,
    textResId: StringResource? = null,
    text: String? = null,
    annotatedString: AnnotatedString? = null,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    allCaps: Boolean = false,
    fontFamily: FontFamily,
    color: Color = Color.White,
    lineHeight: TextUnit = 20.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // A given annotated string wins; otherwise the resource text, then the plain text, is used.
    val annotatedText = annotatedString ?: (textResId?.let { res ->
        stringResource(res)
    } ?: text ?: "").let { str ->
        AnnotatedString(if (allCaps) str.uppercase() else str)
    }
    // fontSize is a plain Int turned into sp, so 14 becomes 14.sp. With the default maxLines of
    // Int.MAX_VALUE, the ellipsis appears only when a caller passes a smaller limit.
    Text(
        modifier = modifier,
        color = color,
        fontFamily = fontFamily,
        maxLines = maxLines,
        text = annotatedText,
        style = TextStyle(
            fontSize = fontSize.sp,
            lineHeight = lineHeight,
        ),
        textAlign = textAlign,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun MediumText(
    modifier: Modifier = Modifier,
    textResId: StringResource? = null,
    text: String? = null,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    allCaps: Boolean = false,
    color: Color = Color.White,
    lineHeight: TextUnit = 20.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // mediumFont() is called on every composition of this wrapper, and the caller's values pass
    // straight through.
    CustomText(
        modifier = modifier,
        textResId = textResId,
        text = text,
        fontSize = fontSize,
        maxLines = maxLines,
        allCaps = allCaps,
        fontFamily = mediumFont(),
        color = color,
        lineHeight = lineHeight,
        textAlign = textAlign,
    )
}

@Composable
fun RegularText(
    modifier: Modifier = Modifier,
    textResId: StringResource? = null,
    text: String? = null,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    allCaps: Boolean = false,
    color: Color = Color.White,
    lineHeight: TextUnit = 20.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // Only the font family differs from the other wrappers; regularFont() supplies it here.
    CustomText(
        modifier = modifier,
        textResId = textResId,
        text = text,
        fontSize = fontSize,
        maxLines = maxLines,
        allCaps = allCaps,
        fontFamily = regularFont(),
        color = color,
        lineHeight = lineHeight,
        textAlign = textAlign,
    )
}

@Composable
fun LightText(
    modifier: Modifier = Modifier,
    textResId: StringResource? = null,
    text: String? = null,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    allCaps: Boolean = false,
    color: Color = Color.White,
    lineHeight: TextUnit = 20.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // lightFont() supplies the family; an absent text and textResId still yield an empty line.
    CustomText(
        modifier = modifier,
        textResId = textResId,
        text = text,
        fontSize = fontSize,
        maxLines = maxLines,
        allCaps = allCaps,
        fontFamily = lightFont(),
        color = color,
        lineHeight = lineHeight,
        textAlign = textAlign,
    )
}

@Composable
fun MonoSpaceText(
    modifier: Modifier = Modifier,
    textResId: StringResource? = null,
    text: String? = null,
    fontSize: Int,
    maxLines: Int = Int.MAX_VALUE,
    allCaps: Boolean = false,
    color: Color = Color.White,
    lineHeight: TextUnit = 20.sp,
    textAlign: TextAlign = TextAlign.Center,
) {
    // monoSpaceFont() supplies the family; allCaps still uppercases the resolved string before it
    // is drawn.
    CustomText(
        modifier = modifier,
        textResId = textResId,
        text = text,
        fontSize = fontSize,
        maxLines = maxLines,
        allCaps = allCaps,
        fontFamily = monoSpaceFont(),
        color = color,
        lineHeight = lineHeight,
        textAlign = textAlign,
    )
}
