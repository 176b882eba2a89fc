/*
 * Backs up and restores the local database by copying its file into and out of a "backups" folder
 * under the app's external files. Backup names are timestamps to the second plus ".db", so sorting
 * names descending lists newest first, and a second backup within the same second overwrites the
 * first. A restore goes through a confirmation dialog, closes the database before overwriting its
 * file and builds it again afterwards.
 */
package br.com.elnelor.support

import android.app.Activity
import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.veloster.sql.VelosterDroid
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Copies of the database file, named by date and time, kept in the app's external files folder.
 */
class BackupRestoreController(val activity: Activity) {

    class Backup(val name: String, val location: String)

    /**
     * Recomputed on every access, so the folder is created again whenever it is missing.
     */
    private val folder: File
        get() = File(activity.getExternalFilesDir(null), "backups").apply { mkdirs() }

    fun doBackup() {
        try {
            val name = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Date()) + ".db"
            VelosterDroid.getDatabaseFile(activity).copyTo(File(folder, name), true)
            Dialog.showSuccess(activity, "Backup $name realizado com sucesso")
        } catch (e: Exception) {
            Delegate.processException(activity, e)
        }
    }

    /**
     * Backup names, newest first.
     */
    fun loadRestoreList(): Array<String> {
        // list() gives null when the folder cannot be read, which is treated as no backups.
        return (folder.list() ?: arrayOf()).sortedDescending().toTypedArray()
    }

    fun getSelectedBackup(name: String): Backup? {
        val file = File(folder, name)
        return if (file.exists()) Backup(name, file.absolutePath) else null
    }

    /**
     * Asks first; the restore replaces every local record with the backup's.
     */
    fun doPreRestore(name: String) {
        Dialog.showQuestion(activity, "Os dados atuais serão substituídos pelo backup $name. Você confirma?") { result ->
            if (result == DialogResult.YES) {
                doRestore(name)
            }
        }
    }

    fun doRestore(name: String) {
        try {
            // A name with no matching file fails here, before the database is closed, and is
            // reported as an error.
            val backup = getSelectedBackup(name)!!
            // Closing first and building again after the copy keeps the copy from happening under
            // an open connection.
            VelosterDroid.close()
            File(backup.location).copyTo(VelosterDroid.getDatabaseFile(activity), true)
            VelosterDroid.build(activity)
            Dialog.showSuccess(activity, "Backup $name restaurado com sucesso")
        } catch (e: Exception) {
            Delegate.processException(activity, e)
        }
    }
}
