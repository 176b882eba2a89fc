package br.com.elnelor

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.ListView
import br.com.elnelor.apistub.ApiServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Paths

/**
 * Test helpers: the REST API stand-in on 127.0.0.1, AsyncTasks run on demand, dialogs read back.
 */
object AppTestSupport {
    var api: ApiServer? = null

    var executor = PausedExecutorService()

    var relay: HttpServer? = null

    /** Points the app at a freshly seeded API stand-in and queues AsyncTasks until [runTasks]. */
    fun setUp(withApi: Boolean = false) {
        api?.stop()
        api = null
        relay?.stop(0)
        relay = null
        if (withApi) {
            api = ApiServer(0, Paths.get("stubs/api/seed.json")).apply { start() }
            System.setProperty("elnelor.api.url", "http://127.0.0.1:${api!!.port}")
        }
        executor = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(executor)
    }

    /**
     * Puts a relay to the API stand-in in the app's way. Once it has answered the first GET of
     * [path], it runs [change] before it takes the next request.
     */
    fun relay(path: String, change: () -> Unit) {
        val target = System.getProperty("elnelor.api.url")
        var pending: (() -> Unit)? = change
        relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val c = URL(target + ex.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                ex.requestHeaders.forEach { (name, values) -> c.setRequestProperty(name, values.first()) }
                val body = ex.requestBody.readBytes()
                if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body) }
                val answer = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()
                ex.sendResponseHeaders(c.responseCode, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
                if (ex.requestMethod == "GET" && ex.requestURI.path == path) pending?.also { pending = null }?.invoke()
            }
            start()
        }
        System.setProperty("elnelor.api.url", "http://127.0.0.1:${relay!!.address.port}")
    }

    /** POSTs [json] to the API stand-in itself, as the user whose [token] is given. */
    fun postToApi(resource: String, json: String, token: String) {
        val c = URL("http://127.0.0.1:${api!!.port}/$resource").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Auth-Token", token)
        c.outputStream.use { it.write(json.toByteArray()) }
        check(c.responseCode == 200)
    }

    /** Runs every queued AsyncTask and the main looper until nothing is left. */
    fun runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val ran = executor.runAll()
            shadowOf(Looper.getMainLooper()).idle()
        } while (ran > 0)
    }

    /** Taps row [position] of [list], picks [option] of the menu it opens if given, and runs what follows. */
    fun tapRow(list: ListView, position: Int, option: Int? = null) {
        list.performItemClick(null as View?, position, position.toLong())
        if (option != null) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        runTasks()
    }

    fun latestDialogMessage(): String? {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return null
        return shadowOf(dialog).message?.toString()
    }

    /** Runs queued main-thread work and the AsyncTasks' background halves only; their results wait on the main looper. */
    fun runBackgroundOnly() {
        shadowOf(Looper.getMainLooper()).idle()
        executor.runAll()
    }

    /** Clicks [button] of the latest dialog; unless [deliver], what follows runs only up to its background work. */
    fun clickLatestDialog(button: Int = AlertDialog.BUTTON_POSITIVE, deliver: Boolean = true) {
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(button).performClick()
        if (deliver) runTasks() else runBackgroundOnly()
    }
}
