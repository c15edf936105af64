package com.evneza.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.evneza.app.MainActivity
import com.evneza.app.TestServer
import com.evneza.app.auth.AuthManager
import com.evneza.app.awaitUntil
import com.evneza.app.startWorkManager
import com.evneza.app.testing.Phone
import com.google.gson.JsonObject
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameListScreenTest {
    @Before
    fun setUp() {
        TestServer.start()
        startWorkManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun signOut() = AuthManager.auth.signOut()

    private fun requestForm(): Phone =
        Phone.start(MainActivity::class.java).tap("Sign in with Google").signInAs("Jane Doe", "jane@example.com")
            .waitFor("NES").tap("Open Menu").tap("Request a Game").waitFor("Game Title *")

    private fun sentRequest(title: String): JsonObject {
        awaitUntil { TestServer.start().requests.any { it.get("title").asString == title } }
        return TestServer.start().requests.single { it.get("title").asString == title }
    }

    @Test
    fun guestGetsTheSignInNoticeInsteadOfTheForm() {
        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest").tap("Open Menu").tap("Request a Game")
        assertTrue("Sign In Required" in phone.texts())
        assertFalse("Game Title *" in phone.texts())
        phone.tap("Got It")
        assertFalse("Sign In Required" in phone.texts())
    }

    @Test
    fun anEmptyTitleIsRefusedAndARequestIsSent() {
        val phone = requestForm().type("Game Title *", "   ").tap("Submit Request")
        assertTrue("Please enter game title" in phone.texts())
        assertTrue("Game Title *" in phone.texts())

        phone.type("Game Title *", " Moon Base ").type("Notes / Version / Region (Optional)", "USA v1.1").tap("SNES").tap("Submit Request")
        val sent = sentRequest("Moon Base")
        assertEquals("snes", sent.get("console").asString)
        assertEquals("uid-jane", sent.get("userId").asString)
        assertEquals("jane@example.com", sent.get("userEmail").asString)
        assertEquals("USA v1.1", sent.get("notes").asString)
        assertEquals("", sent.get("screenshotBase64").asString)
        awaitUntil { phone.idle(); "Game Title *" !in phone.texts() }
    }

    @Test
    fun aRequestCarriesTheAttachedScreenshot() {
        val shot = File.createTempFile("shot", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)) }
        val phone = requestForm().tap("Attach Screenshot (Optional)")
        val picker = shadowOf(phone.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        phone.idle()
        assertTrue("Remove" in phone.texts())

        phone.type("Game Title *", "Sky Fort").tap("Submit Request")
        val sent = sentRequest("Sky Fort")
        assertArrayEquals(shot.readBytes(), Base64.decode(sent.get("screenshotBase64").asString, Base64.NO_WRAP))
    }
}
