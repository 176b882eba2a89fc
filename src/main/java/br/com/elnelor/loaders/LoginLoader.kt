/*
 * Signs in off the UI thread: doInBackground returns any exception from signUp as its result
 * instead of throwing, and onPostExecute, after the base closes the dialog, passes it to Delegate
 * or calls the success callback with null.
 */
package br.com.elnelor.loaders

import android.app.Activity

import br.com.elnelor.support.Delegate
import br.com.elnelor.web.ResourcesRest

class LoginLoader(
        ac: Activity,
        val username: String,
        val password: String
) : DataLoader(activity = ac, message = "Autenticando...") {

    override fun doInBackground(vararg params: Any?): Any? {
        return try {
            ResourcesRest(activity).signUp(username, password)
            null
        } catch (e: Exception) {
            e
        }
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)

        if(result is Exception) {
            Delegate.processException(activity, result)
        } else {
            // then must be called before execute, or this !! throws.
            successCallback!!.invoke(null)
        }
    }

}
