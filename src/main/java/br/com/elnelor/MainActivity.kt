/*
 * Start screen that requests storage read and write permissions and keeps asking until all are
 * granted. onCreate sets an explode exit transition, loads the layout and starts the request when
 * any permission is missing. The permission result handler shows an error for each denied
 * permission, and both of its buttons request again. goHome opens the home screen with a slide
 * animation and finishes this one.
 */
package br.com.elnelor

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.transition.Explode
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.RespostaListener

class MainActivity : AppCompatActivity() {
    var sharedPref: SharedPreferences? = null
    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Request code matched in onRequestPermissionsResult to ignore results from other requests.
     */
    val MY_PERMISSIONS_REQUEST_ID = 555

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        window.exitTransition = Explode()
        setContentView(R.layout.activity_main)

        if (!hasPermissons()) {
            onPermissionsCheck()

        }


        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

    }

    fun onPermissionsCheck() {
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_ID)
    }

    /**
     * Returns false at the first permission not granted; both must be granted for true.
     */
    fun hasPermissons(): Boolean {
        for (p in permissions)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false

            }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_PERMISSIONS_REQUEST_ID) {
            // One error dialog is shown per denied entry, so two denials give two dialogs and two
            // new requests.
            for (p in grantResults) {
                if (p != PackageManager.PERMISSION_GRANTED) {
                    Dialog.showError(this, "Todas as permissões deve ser liberadas!",
                            object : RespostaListener {
                                override fun onCancel() {
                                    onPermissionsCheck()
                                }

                                override fun onOk() {
                                    onPermissionsCheck()
                                }

                            })
                }
            }
        }
    }

    fun goHome() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // Replaces the explode transition set in onCreate with a slide for this switch only.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        finish()
    }
}
