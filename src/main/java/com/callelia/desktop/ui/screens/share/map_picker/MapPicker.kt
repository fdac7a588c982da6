/*
 * Compose view over MapPickerViewModel. It collects the view model's results, selection, loading
 * and focus flows, and sends typing, clicks, zoom and confirm back as calls. The query text lives
 * only here, and each change is forwarded through onUserTyping. The map is drawn by MapCompose
 * from viewModel.state, with a fixed square marker over its center.
 */
package com.callelia.desktop.ui.screens.share.map_picker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.callelia.desktop.Colors
import com.callelia.desktop.ui.controls.MediumText
import com.callelia.desktop.ui.controls.RegularText
import ovh.plrapps.mapcompose.ui.MapUI

/**
 * Picks the incident's place: a typed name is searched, and a found place clicked moves the map
 * there; moving the map looks up the place under the pin in its middle. "Use this place" hands
 * the selected place to the view model's listener.
 */
@Composable
fun MapPicker(viewModel: MapPickerViewModel) {
    val results by viewModel.searchResults.collectAsState()
    val selected by viewModel.selectedResult.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val shouldClearFocus by viewModel.shouldClearFocus.collectAsState()
    val focusManager = LocalFocusManager.current
    // Held in the composable, so the field shows exactly what is typed; remember keeps it only
    // while MapPicker stays in composition.
    var query by remember { mutableStateOf("") }

    // Keyed on the flag. onFocusCleared must reset it, because a request that left it true would
    // not change the key, and the effect would not run again.
    LaunchedEffect(shouldClearFocus) {
        if (shouldClearFocus) {
            focusManager.clearFocus()
            viewModel.onFocusCleared()
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.onUserTyping(it)
            },
            singleLine = true,
            label = { RegularText(text = "Search a place", fontSize = 13, color = Colors.TextSecondary) },
            colors = TextFieldDefaults.outlinedTextFieldColors(textColor = Color.White),
            modifier = Modifier.fillMaxWidth(),
        )
        // Each place is a clickable row, and a place with no known address gives an empty row. The
        // selected row is found by equality, so a copy with the same fields is also drawn red.
        results.forEach { feature ->
            RegularText(
                text = feature.fullAddress().orEmpty(),
                fontSize = 14,
                textAlign = TextAlign.Start,
                color = if (feature == selected) Colors.CalleliaRed else Colors.TextSecondary,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectItem(feature) }.padding(6.dp),
            )
        }
        Box(modifier = Modifier.fillMaxWidth().height(320.dp).padding(vertical = 8.dp)) {
            // The map and the marker share the box's center, so the marker always sits over the
            // map's middle.
            MapUI(Modifier.fillMaxWidth().height(320.dp), state = viewModel.state)
            // The pin: the place under the middle of the map.
            Box(modifier = Modifier.align(Alignment.Center).width(12.dp).height(12.dp).background(Colors.CalleliaRed))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::zoomIn) { MediumText(text = "+", fontSize = 16) }
            TextButton(onClick = viewModel::zoomOut) { MediumText(text = "−", fontSize = 16) }
            // While a search runs, the loading text takes the place of the selection's address.
            RegularText(
                text = if (isLoading) "Searching…" else selected?.fullAddress() ?: "No place selected",
                fontSize = 14,
                textAlign = TextAlign.Start,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            // Stays disabled until a place is selected.
            TextButton(onClick = viewModel::confirmClicked, enabled = selected != null) { MediumText(text = "Use this place", fontSize = 14) }
        }
    }
}
