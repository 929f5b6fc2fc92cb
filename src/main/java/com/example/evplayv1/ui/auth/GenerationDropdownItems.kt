/*
 * Emits one menu entry per generation inside the dropdown's column; picking an entry stores it and
 * closes the menu.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GenerationDropdownItems(
    private val generations: List<String>,
    private val selectedGeneration: MutableState<String>,
    private val generationExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Entries keep list order, an empty list gives a menu with no entries, and duplicate names
        // give identical entries.
        generations.forEach { generation ->
            DropdownMenuItem(
                text = { Text(generation) },
                onClick = {
                    selectedGeneration.value = generation
                    generationExpanded.value = false
                }
            )
        }
    }
}
