/*
 * Checks that a Strava token cache file holding cut-off JSON is listed once in the main screen's
 * corrupted-files state, however often the restore runs, and that dismissing the dialog empties
 * the list.
 */
package com.callelia.desktop.ui.screens.main

import com.callelia.desktop.managers.AuthManager
import com.callelia.desktop.managers.DataBaseManager
import com.callelia.desktop.router
import com.callelia.desktop.ui.screens.Screens
import com.callelia.desktop.utils.FileUtils
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StartupPromptsTest {
    @Test
    fun `a cache file that fails to decode is listed once in the main screen's dialog until dismissed`() {
        // The JSON stops after the first key, so decoding the token fails.
        val tokenFile = File(FileUtils.getTempFolder(), DataBaseManager.STRAVA_TOKEN_INFO).apply { writeText("{\"access_token\": ") }
        try {
            AuthManager.restoreStravaToken()
            // A second restore over the same bad file must not add a second entry.
            AuthManager.restoreStravaToken()
            router.addComponent(Screens.mainScreen)
            val main = router.stack.value.single().viewModel as MainScreenViewModel
            assertEquals(1, main.corruptedFiles.value.count { it == DataBaseManager.STRAVA_TOKEN_INFO })

            main.dismissCorruptedCacheDialog()
            assertTrue(main.corruptedFiles.value.isEmpty())
        } finally {
            // Deleted in finally so no later test restores from the broken file.
            tokenFile.delete()
        }
    }
}
