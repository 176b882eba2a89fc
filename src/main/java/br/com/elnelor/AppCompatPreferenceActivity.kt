/*
 * Gives a PreferenceActivity the AppCompat support action bar by creating an AppCompatDelegate on
 * first use and forwarding the lifecycle calls to it.
 */
package br.com.elnelor

import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate

/**
 * A PreferenceActivity with the AppCompat action bar, through an AppCompatDelegate.
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * The first use is onCreate's first line, so the delegate exists before any view is inflated.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory and the delegate's onCreate must come before super.onCreate, which may
        // inflate views.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // From post-create through destroy, the platform step runs first and the delegate follows.
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }
}
