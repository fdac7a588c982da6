/*
 * Emits one dropdown row with a check icon for each entry of SettingsManager.supportedLanguages.
 * Unlike the format menus, labels are shown unchanged and the current entry is found by exact,
 * case-sensitive equality with language.
 */
package com.callelia.desktop.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.callelia.desktop.generated.resources.Res
import com.callelia.desktop.generated.resources.ic_check_small
import com.callelia.desktop.managers.SettingsManager
import com.callelia.desktop.ui.controls.DropDownRowItem

internal class LanguageMenuItems(
    private val language: MutableState<String>,
    private val expand: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        for (lng in SettingsManager.supportedLanguages) {
            // A click first closes the menu through expand, then writes lng to language so the
            // check moves, and then hands it to SettingsManager.updateLanguage.
            DropDownRowItem(
                lng,
                null,
                Res.drawable.ic_check_small,
                selected = lng == language.value,
                onClick = {
                    expand.value = false
                    language.value = lng
                    SettingsManager.updateLanguage(lng)
                },
            )
        }
    }

}
