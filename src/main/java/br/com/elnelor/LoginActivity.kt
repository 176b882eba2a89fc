/*
 * Checks the entered credentials and, on login, opens the home screen and finishes itself so Back
 * does not return here. A saved "loggedIn" flag skips the form entirely, and debug builds skip the
 * server call.
 */
package br.com.elnelor

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.elnelor.loaders.LoginLoader
import br.com.elnelor.support.AppConfigs

class LoginActivity : AppCompatActivity() {
    var pref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        pref = PreferenceManager.getDefaultSharedPreferences(this)

        // Reads the flag from default shared preferences; nothing in this class writes it.
        if (pref!!.getBoolean("loggedIn", false))
            gotoHome()
    }

    fun onLogin(v: View) {
        val username = findViewById<EditText>(R.id.txtUserName).text.toString()
        val password = findViewById<EditText>(R.id.txtPassword).text.toString()


        // Blank input, including an empty field, stops with an error before any loader is created.
        if (username.isEmpty() || username.isBlank()) {
            Dialog.showError(this, "Informe seu nome de usuário")
            return
        }

        if (password.isEmpty() || password.isBlank()) {
            Dialog.showError(this, "Informe sua senha")
            return
        }

        // With AppConfigs.DEBUG set, any non-blank username and password reach the home screen
        // without being checked.
        if (AppConfigs.DEBUG) {
            gotoHome()
            return
        }

        val loader = LoginLoader(this, username, password)
        // The callback is registered before execute, so it is in place when the loader finishes.
        loader.then {
            gotoHome()
        }
        loader.execute()
    }

    fun gotoHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }
}
