/*
 * Hosts the app's single activity and its Compose screens: the activity sets up shared managers,
 * holds the Google sign-in launcher and hands itself to MainScreen so the login button can reach
 * it. MainScreen shows the login screen until there is a Firebase user or the guest flag is set,
 * then a four-tab scaffold whose selected index picks the body. SettingsScreen shows either the
 * account with its subscription card or a guest notice. Its logout or sign-in button goes back up
 * to MainScreen, which signs out, clears the guest flag and recreates the activity so the flow
 * starts again.
 */
package com.evneza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.evneza.app.auth.AuthManager
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.downloader.GameDownloadManager
import com.evneza.app.downloader.GameDownloadTracker
import com.evneza.app.network.PresenceManager
import com.evneza.app.notification.NotificationSync
import com.evneza.app.subscription.SubscriptionDialog
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.ui.accentOrange
import com.evneza.app.ui.appColorScheme
import com.evneza.app.ui.cardDark
import com.evneza.app.ui.darkCharcoal
import com.evneza.app.ui.DownloadsScreen
import com.evneza.app.ui.GameListScreen
import com.evneza.app.ui.LoadScreen
import com.evneza.app.ui.LoginScreen
import com.evneza.app.ui.textGray
import com.evneza.app.ui.theme.AppTypography
import com.google.firebase.auth.FirebaseUser

class MainActivity : ComponentActivity() {
    /**
     * Registered in a property initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The callback passes the returned intent data to
     * AuthManager to finish sign-in.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        AuthManager.onSignInResult(this, result.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls run before setContent, so each manager has been set up by the time any
        // screen composes and reads it. On activity.recreate() from logout, onCreate runs again
        // and repeats all five calls.
        EvnezaConfig.init(this)
        SubscriptionManager.init(this)
        GameDownloadTracker.init(this)
        PresenceManager.startHeartbeat(this)
        NotificationSync.schedule(this)
        val content = MainActivityContent(this, GameDownloadManager(this))
        setContent { content() }
    }

    /**
     * Called from the login screen's button. The result comes back through signInLauncher's
     * callback, not through a return value.
     */
    fun signIn() {
        signInLauncher.launch(AuthManager.getSignInClient(this).signInIntent)
    }
}

/**
 * The login screen until the user signs in or picks guest play, then the four tabs.
 */
@Composable
fun MainScreen(activity: MainActivity, downloadManager: GameDownloadManager) {
    MaterialTheme(colorScheme = appColorScheme, typography = AppTypography) {
        var isGuest by rememberSaveable { mutableStateOf(false) }
        // The gate needs neither a signed-in Firebase user nor guest mode. isGuest uses
        // rememberSaveable, so a guest stays past the gate across rotation and other recreation.
        if (AuthManager.auth.currentUser == null && !isGuest) {
            LoginScreen(onSignInClick = { activity.signIn() }, onGuestClick = { isGuest = true })
            // Returns from the MaterialTheme lambda, so no tab state or Scaffold is created while
            // the login screen is shown.
            return@MaterialTheme
        }
        // A saved Int tab index. The values 0 to 3 map to the navigation items below and to the
        // when branches that draw each tab's body.
        var selectedTab by rememberSaveable { mutableIntStateOf(0) }
        Scaffold(
            containerColor = darkCharcoal,
            bottomBar = {
                NavigationBar(containerColor = cardDark) {
                    NavigationBarItem(selected = selectedTab == 0, onClick = { selectedTab = 0 }, icon = browseIcon, label = browseLabel)
                    NavigationBarItem(selected = selectedTab == 1, onClick = { selectedTab = 1 }, icon = downloadsIcon, label = libraryLabel)
                    NavigationBarItem(selected = selectedTab == 2, onClick = { selectedTab = 2 }, icon = loadIcon, label = loadLabel)
                    NavigationBarItem(selected = selectedTab == 3, onClick = { selectedTab = 3 }, icon = settingsIcon, label = settingsLabel)
                }
            }
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Any value outside 0 to 3 would leave the Box empty. Only the four onClick
                // handlers and the LoadScreen callback write selectedTab, and each writes a value
                // in range.
                when (selectedTab) {
                    0 -> GameListScreen()
                    1 -> DownloadsScreen()
                    // LoadScreen's browse action switches to tab 0 rather than opening a new
                    // screen.
                    2 -> LoadScreen(onBrowseGames = { selectedTab = 0 })
                    3 -> SettingsScreen(onLogout = {
                        // A guest's "Sign In" comes here too: both end on the login screen.
                        AuthManager.signOut(activity) {
                            // Cleared before recreate() because rememberSaveable keeps its value
                            // through the saved-instance-state bundle. A guest who pressed "Sign
                            // In" would otherwise pass the gate again and never see the login
                            // screen.
                            isGuest = false
                            activity.recreate()
                        }
                    })
                }
            }
        }
    }
}

@Composable
fun SettingsScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition straight from FirebaseAuth and not held as Compose state. A null
    // value means guest mode, which picks the lower branch.
    val currentUser: FirebaseUser? = AuthManager.auth.currentUser
    var showSubscription by remember { mutableStateOf(false) }

    // Keyed on the user object, so the subscription check runs on first composition and again only
    // if a different user object is read. Guests have no uid, so nothing is checked for them.
    LaunchedEffect(currentUser) {
        if (currentUser != null) {
            SubscriptionManager.checkStatus(context, currentUser.uid)
        }
    }

    // The outer column fills the screen and scrolls. The inner one caps content at 520dp so it
    // stays narrow on tablets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(darkCharcoal)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = "Evneza Logo",
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp))
            )
            Spacer(Modifier.height(16.dp))
            
            // Signed-in branch: name, email, subscription card and a "Log Out" button. The else
            // branch below shows only a guest label and a "Sign In" button, and both buttons call
            // the same onLogout.
            if (currentUser != null) {
                Text(text = "Logged in as:", color = Color.Gray, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = currentUser.displayName ?: "No Name",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = currentUser.email ?: "",
                    color = Color.LightGray,
                    fontSize = 14.sp
                )
                
                Spacer(Modifier.height(24.dp))
                
                // Subscription Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = cardDark),
                    border = BorderStroke(
                        1.dp,
                        if (SubscriptionManager.isSubscribed.value) Color(0xFF4CAF50) else Color(0x40FFA726)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = if (SubscriptionManager.isSubscribed.value) Icons.Default.Stars else Icons.Default.CloudSync,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (SubscriptionManager.isSubscribed.value) Color(0xFFFFB74D) else accentOrange
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "Evneza Cloud Pass",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (SubscriptionManager.isSubscribed.value) Color(0x334CAF50) else Color(0x33FFA726))
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    text = if (SubscriptionManager.isSubscribed.value) "ACTIVE" else "MONTHLY PASS",
                                    color = if (SubscriptionManager.isSubscribed.value) Color(0xFF81C784) else Color(0xFFFFB74D),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        
                        Spacer(Modifier.height(10.dp))
                        
                        if (SubscriptionManager.isSubscribed.value) {
                            // The renewal text comes from SubscriptionManager.expiryDateFormatted,
                            // which is filled in by the subscription check, not here.
                            Text(
                                "Status: Subscribed (Renews on ${SubscriptionManager.expiryDateFormatted.value})",
                                color = Color.LightGray,
                                fontSize = 13.sp
                            )
                            Text(
                                "Perks active: 100% Ad-Free, Unlimited Cloud Saves & Cross-Device Sync.",
                                color = textGray,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        } else {
                            Text(
                                "Unlock 100% ad-free gaming, unlimited manual & automatic cloud saves and cross-device sync.",
                                color = textGray,
                                fontSize = 13.sp
                            )
                            Spacer(Modifier.height(12.dp))
                            // Only sets a local flag. The dialog itself is drawn at the end of
                            // this function, outside the column layout.
                            Button(
                                onClick = { showSubscription = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                            ) {
                                Text("Subscribe to Go Ad-Free", color = Color.Black, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                
                Spacer(Modifier.height(28.dp))
                // Runs MainScreen's sign-out handler, which ends in an activity recreate and
                // returns to the login screen.
                Button(
                    onClick = onLogout,
                    colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                ) {
                    Text("Log Out")
                }
            } else {
                Text(
                    text = "Playing as Guest",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(32.dp))
                // Uses the same handler as "Log Out": signing out a guest and recreating the
                // activity lands on the login screen, where the real sign-in starts.
                Button(
                    onClick = onLogout,
                    colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
                ) {
                    Text("Sign In")
                }
            }
        }
    }

    // Only reachable from the signed-in branch, since the subscribe button lives there. After a
    // successful purchase the dialog closes and the status is checked again for the current uid,
    // so the card can switch to its subscribed styling.
    if (showSubscription) {
        SubscriptionDialog(
            onDismiss = { showSubscription = false },
            onSubscribed = {
                showSubscription = false
                if (currentUser != null) {
                    SubscriptionManager.checkStatus(context, currentUser.uid)
                }
            }
        )
    }
}
