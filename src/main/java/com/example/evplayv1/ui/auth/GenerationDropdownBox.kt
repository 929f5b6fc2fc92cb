/*
 * Draws the anchor field and popup menu inside an exposed dropdown box for picking a generation.
 * The field shows selectedGeneration, and its arrow and the menu both follow generationExpanded.
 * GenerationDropdownItems fills the menu and writes back into the same two states that
 * GenerationDropdownItem passes in.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class GenerationDropdownBox(
    private val selectedGeneration: MutableState<String>,
    private val generationExpanded: MutableState<Boolean>,
    private val generations: List<String>
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // With readOnly and an empty onValueChange, typing cannot change the shown value; only a
        // menu pick can.
        OutlinedTextField(
            value = selectedGeneration.value,
            onValueChange = {},
            modifier = with(scope) { Modifier.fillMaxWidth().menuAnchor() },
            readOnly = true,
            label = { Text("Generation") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = generationExpanded.value) }
        )
        scope.ExposedDropdownMenu(
            expanded = generationExpanded.value,
            onDismissRequest = { generationExpanded.value = false }
        ) {
            // A new helper is built on each recomposition and invoked with the menu's column
            // scope.
            GenerationDropdownItems(
                generations = generations,
                selectedGeneration = selectedGeneration,
                generationExpanded = generationExpanded
            )(this)
        }
    }
}
