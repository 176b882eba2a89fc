/*
 * Tests that the app's launcher intent opens LoginActivity, and that a user name of only spaces is
 * rejected with its own message, even when a password is filled in.
 */
package br.com.elnelor

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    @Test
    fun launcherOpensLoginAndBlankUserShowsItsMessage() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        activity.findViewById<EditText>(R.id.txtPassword).setText("uva2026")
        // Whitespace-only counts as empty, just as a blank password does.
        activity.findViewById<EditText>(R.id.txtUserName).setText("  ")
        activity.onLogin(activity.findViewById<Button>(R.id.txtUserName))
        AppTestSupport.runTasks()

        assertEquals("Informe seu nome de usuário", AppTestSupport.latestDialogMessage())
    }
}
