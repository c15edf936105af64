/*
 * Renders the top of the game list screen: a transparent app bar over a dark gradient, with an
 * optional search field below it. Its behaviour runs through the state holders passed in.
 * isSearchVisibleState chooses between the console subtitle and the search field, and
 * searchQueryState holds the typed text. The info button raises showSupportServerDialogState, and
 * the menu button opens drawerState through coroutineScope. The class reads and writes these
 * states but does not create them, so the caller owns them and owns whatever filtering or dialog
 * display reacts to their changes.
 */
package com.evneza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class GameListScreenContent(val searchQueryState: MutableState<String>, val isSearchVisibleState: MutableState<Boolean>, val selectedConsoleState: MutableState<String>, val coroutineScope: CoroutineScope, val drawerState: DrawerState, val showSupportServerDialogState: MutableState<Boolean>, val focusManager: FocusManager) {
    @Composable
    operator fun invoke() {
        // The gradient runs from darkCharcoal to the same colour at 95% alpha, and the app bar's
        // container is transparent so this background shows through behind it.
        Column(
            modifier = Modifier.background(
                Brush.verticalGradient(
                    listOf(
                        darkCharcoal,
                        darkCharcoal.copy(alpha = 0.95f)
                    )
                )
            )
        ) {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = "GAMO",
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.Black,
                                fontSize = 20.sp,
                                letterSpacing = 2.sp
                            ),
                            color = accentOrange
                        )
                        // The console subtitle is shown only while search is hidden, so opening
                        // search shrinks the title to the single GAMO line.
                        if (!isSearchVisibleState.value) {
                            Text(
                                text = selectedConsoleState.value,
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Gray.copy(alpha = 0.8f)
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            coroutineScope.launch {
                                // open() is a suspend function that animates the drawer, so it has
                                // to run in a coroutine; launching it in the passed scope lets the
                                // click handler return at once.
                                drawerState.open()
                            }
                        }) { Icon(Icons.Default.Menu, "Open Menu") }
                },
                actions = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only raises the flag; the dialog is shown wherever
                        // showSupportServerDialogState is read.
                        IconButton(onClick = { showSupportServerDialogState.value = true }) {
                            Icon(
                                Icons.Default.Info,
                                contentDescription = "Support Server",
                                tint = accentRed
                            )
                        }
                        // The online/playing pill (it opens the same dialog) and the search toggle.
                        GameListTopBarActions(showSupportServerDialogState, focusManager, isSearchVisibleState, searchQueryState)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
            // The field is composed only while isSearchVisibleState is true. Its text lives in
            // searchQueryState rather than in the field, so hiding the field does not by itself
            // clear the query.
            if (isSearchVisibleState.value) {
                // remember keyed on searchQueryState keeps one SearchQueryChange instance across
                // recompositions and builds a new one only if a different state object is passed
                // in.
                OutlinedTextField(
                    value = searchQueryState.value,
                    onValueChange = remember(searchQueryState) { SearchQueryChange(searchQueryState) },
                    placeholder = {
                        Text(
                            text = "Search ROMs...",
                            color = Color.Gray
                        )
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            tint = Color.Gray
                        )
                    },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = accentOrange,
                        unfocusedBorderColor = Color.DarkGray,
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = accentOrange
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = ClearFocusOnDone(focusManager))
                )
            }
        }
    }
}
