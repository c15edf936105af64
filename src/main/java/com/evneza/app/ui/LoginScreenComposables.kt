/*
 * Draws the sign-in screen as a centered column with the logo and title, followed by a
 * width-capped column of three actions. The sign-in and guest buttons only invoke the callbacks
 * passed into LoginScreen, so what those choices do is decided by the caller. The third button
 * opens an external community page with an ACTION_VIEW intent and handles failure locally with a
 * toast. The button contents are top-level RowScope lambdas handed to each button's content slot.
 */
package com.evneza.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.app.R

/**
 * Text is black because it sits on the white container colour that LoginScreen sets for this
 * button.
 */
private val signInButtonContent: @Composable RowScope.() -> Unit = {
    Text("Sign in with Google", color = Color.Black, fontWeight = FontWeight.Bold)
}

/**
 * No colour is given, so the label takes the outlined button's default content colour.
 */
private val guestButtonContent: @Composable RowScope.() -> Unit = {
    Text("Play as Guest")
}

/**
 * Lays out an icon, an 8dp gap and a label in the button's row, with the icon tinted accentOrange
 * and the text in light gray.
 */
private val communityButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Send,
        contentDescription = "Community",
        modifier = Modifier.size(18.dp),
        tint = accentOrange
    )
    Spacer(modifier = Modifier.width(8.dp))

    Text(
        text = "Join Community for Discussions",
        color = Color.LightGray,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Shown while nobody is signed in and the guest choice is not made.
 */
@Composable
fun LoginScreen(onSignInClick: () -> Unit, onGuestClick: () -> Unit) {
    // Read during composition because LocalContext is only available inside a composable; the
    // onClick lambda captures it to start the activity and to show the toast.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(darkCharcoal).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.app_logo),
            contentDescription = "Evneza Logo",
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(20.dp))
        )
        Spacer(Modifier.height(16.dp))
        Text("EVNEZA", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(40.dp))
        // Putting widthIn(max = 420.dp) before fillMaxWidth caps the buttons on wide screens while
        // filling narrow ones. On a 600dp-wide screen, minus 48dp of padding, the buttons are
        // 420dp wide; on a 360dp screen they are 312dp wide.
        Column(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
            Button(
                onClick = onSignInClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                content = signInButtonContent
            )
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onGuestClick, modifier = Modifier.fillMaxWidth(), content = guestButtonContent)
            Spacer(Modifier.height(24.dp))
            TextButton(
                onClick = {
                    try {
                        // startActivity throws when no installed app can handle the VIEW intent.
                        // The catch turns that, or any other exception, into a short toast instead
                        // of a crash.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
                    } catch (e: Exception) {
                        Toast.makeText(context, "Could not open Telegram", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = communityButtonContent
            )
        }
    }
}
