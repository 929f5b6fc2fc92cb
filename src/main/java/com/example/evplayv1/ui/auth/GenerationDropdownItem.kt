/*
 * Puts the generation picker into a lazy-list item as a full-width ExposedDropdownMenuBox and
 * hands its scope to GenerationDropdownBox, which draws the field and the menu. The constructor
 * states and the list pass through unchanged, so every layer shares one expanded flag and one
 * selection.
 */
package com.example.evplayv1.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class GenerationDropdownItem(
    private val generationExpanded: MutableState<Boolean>,
    private val selectedGeneration: MutableState<String>,
    private val generations: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ExposedDropdownMenuBox(
            expanded = generationExpanded.value,
            onExpandedChange = {
                generationExpanded.value = !generationExpanded.value
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            GenerationDropdownBox(
                selectedGeneration = selectedGeneration,
                generationExpanded = generationExpanded,
                generations = generations
            )(this)
        }
    }
}
