/*
 * Holds the fixed texts and icons for the game list screen's dialogs, buttons and request form as
 * composable lambdas, each stored in a val of one object. Each val is built once when the object
 * initialises, so every read gives callers the same lambda instance rather than a new one per
 * recomposition. Plain () -> Unit values fill title, text, label and icon slots. The RowScope
 * values fill button content laid out in a row. Nothing here holds mutable state or needs calls in
 * a set order.
 */
package com.evneza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the game list screen.
 */
internal object GameListScreenSingletons {
    internal val yesLabel: @Composable () -> Unit =
        @Composable {
            // Bold accent colour sets the confirming choice apart from the plain white noLabel.
            Text("Yes", color = accentOrange, fontWeight = FontWeight.Bold)
        }

    internal val noLabel: @Composable () -> Unit =
        @Composable {
            Text("No", color = Color.White)
        }

    internal val deleteAllLabel: @Composable () -> Unit =
        @Composable {
            // The danger colour marks this bulk delete; cancelLabel is its plain counterpart.
            Text("Delete All", color = danger, fontWeight = FontWeight.Bold)
        }

    internal val cancelLabel: @Composable () -> Unit =
        @Composable {
            Text("Cancel", color = Color.White)
        }

    /**
     * Draws the same as closeIcon below, with a white tint, unlike the light gray close icon of
     * the request dialog.
     */
    internal val supportServerCloseIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = Color.White
            )
        }

    internal val pledgeTitle: @Composable () -> Unit =
        @Composable {
            // The embedded newline puts the version tag on its own line under the title.
            Text("ROM Development Pledge\nv5", fontSize = 14.sp, color = Color.White)
        }

    internal val initialPledgeLabel: @Composable () -> Unit =
        @Composable {
            // At 10 sp in textGray, this label and latestPledgeLabel stay visually below the 14 sp
            // title.
            Text("Initial pledge v1-v5", fontSize = 10.sp, color = textGray)
        }

    internal val latestPledgeLabel: @Composable () -> Unit =
        @Composable {
            Text("Latest pledge v11", fontSize = 10.sp, color = textGray)
        }

    internal val closeIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = Color.White
            )
        }

    /**
     * The RowScope receiver suits slots that place children in a row; it is passed on as an
     * explicit argument to AttachScreenshotButtonContent.
     */
    internal val attachScreenshotButtonContent: @Composable RowScope.() -> Unit =
        @Composable { AttachScreenshotButtonContent(this) }

    internal val gotItButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Got It", color = Color.White, fontWeight = FontWeight.Bold)
        }

    internal val signInRequiredTitle: @Composable () -> Unit =
        @Composable {
            Text("Sign In Required", color = Color.White, fontWeight = FontWeight.Bold)
        }

    internal val signInRequiredText: @Composable () -> Unit =
        @Composable {
            // The double newline leaves a blank line between the reason and the instruction to
            // sign in.
            Text(
                "You need to be signed in to request games. Guests cannot submit game requests.\n\nPlease go to Settings tab and sign in with your Google account.",
                color = Color.LightGray,
                fontSize = 14.sp
            )
        }

    /**
     * The light gray tint sets this close control apart from the white closeIcon and
     * supportServerCloseIcon.
     */
    internal val requestDialogCloseIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = Color.LightGray
            )
        }

    /**
     * The asterisk marks the title as required, in contrast to notesLabel, which says Optional.
     */
    internal val gameTitleLabel: @Composable () -> Unit =
        @Composable {
            Text("Game Title *", color = textGray, fontSize = 13.sp)
        }

    internal val notesLabel: @Composable () -> Unit =
        @Composable {
            Text("Notes / Version / Region (Optional)", color = textGray, fontSize = 13.sp)
        }

    /**
     * contentDescription Remove names the action for screen readers, where the other Close icons
     * say Close.
     */
    internal val removeScreenshotIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove",
                tint = Color.LightGray
            )
        }

    internal val requestGameButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // A null content description makes the icon decorative, since the Text beside it
            // already names the action for accessibility services.
            Icon(Icons.Default.Add, contentDescription = null, tint = Color.White)
            // An 8 dp gap separates icon and label, the same spacing as in
            // joinCommunityButtonContent.
            Spacer(Modifier.width(8.dp))
            Text("Request a Game", color = Color.White, fontWeight = FontWeight.Bold)
        }

    internal val requestCancelButtonContent: @Composable RowScope.() -> Unit =
        @Composable { RequestCancelButtonContent(this) }

    internal val drawerHeaderIcon: @Composable () -> Unit =
        @Composable { DrawerHeaderIcon() }

    internal val joinCommunityButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // Icon and text both use accentOrange here, unlike the white content of
            // requestGameButtonContent.
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = accentOrange)
            Spacer(Modifier.width(8.dp))
            Text("Join Community", color = accentOrange)
        }
}
