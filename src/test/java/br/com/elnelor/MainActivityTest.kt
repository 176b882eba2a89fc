/*
 * Tests MainActivity's storage permission flow: on creation it asks for both storage permissions
 * when they are missing. When any result comes back denied, it shows an error whose confirmation
 * asks again. Full grants show nothing, and a new activity asks nothing if both were granted
 * beforehand.
 */
package br.com.elnelor

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Order matters, since assertArrayEquals compares the requested array element by element.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() = AppTestSupport.setUp()

    @Test
    fun asksForMissingStoragePermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(storage, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun refusalShowsErrorAndAsksAgainWhileGrantedAsksNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = shadowOf(activity).lastRequestedPermission
        // One grant and one denial are enough to count as refused.
        activity.onRequestPermissionsResult(first.requestCode, storage,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals("Todas as permissões deve ser liberadas!", AppTestSupport.latestDialogMessage())
        // Confirming the error dialog makes a new request, which is why the last request is no
        // longer the first one.
        AppTestSupport.clickLatestDialog()
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        assertArrayEquals(storage, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Clears earlier dialogs, so the null check below only sees a dialog shown by the
        // all-granted result.
        ShadowAlertDialog.reset()
        activity.onRequestPermissionsResult(first.requestCode, storage,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Granted at the application level before the activity exists, so onCreate finds nothing
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}
