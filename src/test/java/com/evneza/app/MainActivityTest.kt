/*
 * Drives MainActivity under Robolectric through Phone against TestServer, checking guest entry,
 * sign-in and log-out, a subscription attempt without Play billing, and the Cloud Pass card
 * following the server's record. Before each test the server and WorkManager are started;
 * afterwards every Phone is closed and the user signed out, so no screen or session carries into
 * the next test.
 */
package com.evneza.app

import com.evneza.app.auth.AuthManager
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.testing.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        TestServer.start()
        startWorkManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        Phone.closeAll()
        AuthManager.auth.signOut()
    }

    /**
     * Every signed-in test uses the same person, whose uid is uid-jane.
     */
    private fun signedIn(): Phone =
        Phone.start(MainActivity::class.java).tap("Sign in with Google").signInAs("Jane Doe", "jane@example.com")

    @Test
    fun guestGetsTheFourTabsAndSignInBringsBackTheLogin() {
        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest")
        assertTrue(phone.texts().containsAll(listOf("Browse", "Library", "Load", "Settings")))
        phone.tap("Settings").waitFor("Playing as Guest")
        phone.tap("Sign In").waitFor("Play as Guest")
    }

    @Test
    fun signInShowsTheUserInSettingsAndLogOutReturnsToSignIn() {
        val phone = signedIn().tap("Settings").waitFor("Jane Doe")
        assertTrue("jane@example.com" in phone.texts())
        // This uid is the one the last test's TestServer.subscribe and setSubscribed calls use.
        assertEquals("uid-jane", AuthManager.auth.currentUser?.uid)
        phone.tap("Log Out").waitFor("Sign in with Google")
        assertNull(AuthManager.auth.currentUser)
    }

    @Test
    fun subscribingWithoutPlayBillingBuysNothingAndSaysSo() {
        val phone = signedIn().tap("Settings").waitFor("MONTHLY PASS")
        phone.tap("Subscribe to Go Ad-Free").tap("SUBSCRIBE WITH GOOGLE PLAY")
            .waitFor("Unable to connect to Google Play Store billing service.")
        // A billing failure must leave the subscription flag false.
        assertFalse(SubscriptionManager.isSubscribed.value)
        phone.tap("Maybe Later")
        assertTrue("MONTHLY PASS" in phone.texts())
    }

    @Test
    fun cloudPassCardIsActiveOnlyWhenTheServerSaysSo() {
        TestServer.subscribe("uid-jane")
        val phone = signedIn().tap("Settings").waitFor("ACTIVE")
        assertTrue(phone.texts().any { it.startsWith("Status: Subscribed (Renews on ") })
        // After the server's record for uid-jane is changed, a fresh sign-in must show MONTHLY
        // PASS again, so the card follows the server's current answer rather than the earlier one.
        TestServer.start().setSubscribed("uid-jane", 0)
        phone.tap("Log Out").tap("Sign in with Google").signInAs("Jane Doe", "jane@example.com").tap("Settings").waitFor("MONTHLY PASS")
    }
}
