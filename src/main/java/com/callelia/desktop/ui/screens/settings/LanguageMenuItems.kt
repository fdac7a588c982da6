/*
 * Emits one checkable row for each entry of SettingsManager.supportedLanguages, with the entry
 * text as the label. The check icon marks the entry exactly equal to the language state, with case
 * counted. Clicking closes the menu, writes the entry to the state and passes it to
 * SettingsManager.updateLanguage.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.controls.DropDownRowItem

/**
 * The language options "RowItems" for the language dropdown menu.  It
 * displays the entries of [SettingsManager.supportedLanguages].
 */
internal class LanguageMenuItems(
    private val language: MutableState<String>,
    private val expand: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Unlike the format menus, labels are not lowercased and the comparison is exact, so "en"
        // and "EN" would not match.
        SettingsManager.supportedLanguages.forEach { lng ->
            DropDownRowItem(
                name = lng,
                res = null,
                resIcon = Res.drawable.ic_check_small,
                showSelectedIcon = lng == language.value,
                onClick = remember(lng) {
                    {
                        // remember(lng) keys each click lambda to its language so it survives
                        // recomposition. Closing the menu and setting the state both happen before
                        // the manager call.
                        expand.value = false
                        language.value = lng
                        SettingsManager.updateLanguage(lng)
                    }
                },
            )
        }
    }
}
