/*
 * Fetches data from the server through a fixed sequence of REST calls, showing each step's name in
 * the loader's dialog. The sequence lives in the companion's run so it can also execute with only
 * a Context and no loader, in which case no messages are set. run returns null or the first
 * exception instead of throwing. onPostExecute either passes that exception to Delegate or records
 * the time of the last successful sync in default shared preferences and then calls the success
 * callback.
 */
package br.com.elnelor.loaders

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import br.com.elnelor.R
import br.com.elnelor.support.Delegate
import br.com.elnelor.web.AgendamentoRest
import br.com.elnelor.web.MetaRest
import br.com.elnelor.web.PrevisaoRest
import br.com.elnelor.web.ResourcesRest
import br.com.elnelor.web.SafraFornecedorRest

import java.text.SimpleDateFormat
import java.util.Calendar

class ResourceSyncLoader(ac: Activity) : DataLoader("Sincronizando dados.. aguarde...", ac) {

    override fun doInBackground(vararg params: Any?): Any? {
        // Passing this lets each step update the dialog through the message setter.
        return Companion.run(activity, this)
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val formatter = SimpleDateFormat("HH:mm dd/MM/yyyy")

        if(result is Exception) {
            Delegate.processException(activity, result)
        } else {
            // salva a última sincronização ok...
            val dateStr = formatter.format(Calendar.getInstance().time)
            val editor = prefs.edit()

            editor.putString(activity.getString(R.string.last_successful_sync), dateStr)
            // commit writes synchronously, so the timestamp is stored before the success callback
            // runs.
            editor.commit()

            // then must have been called before execute, or this !! throws.
            successCallback!!.invoke(null)
        }
    }

    companion object {
        fun run(context: Context, loader: ResourceSyncLoader?) : Any? {
            return try {
                val sRest = ResourcesRest(context)

                Log.i("res sync loader", "############# fornecedores")
                loader?.message = "Sincronizando fornecedores"
                sRest.getFornecedor()

                Log.i("res sync loader", "############# técnicos")
                loader?.message = "Sincronizando técnicos"
                sRest.getUsuario()

                Log.i("res sync loader", "############# insumos")
                loader?.message = "Sincronizando insumos"
                sRest.getInsumo()

                Log.i("res sync loader", "############# safras")
                loader?.message = "Sincronizando safras"
                sRest.getSafra()

                Log.i("res sync loader", "############# safra-fornecedores")
                // No message is set for this step, so the dialog still shows the safras text while
                // it runs.
                SafraFornecedorRest(context).getSafraFornecedor()

                Log.i("res sync loader", "############# agendamento")
                loader?.message = "Sincronizando agendamento"
                AgendamentoRest(context).let {
                    // If the post throws, the matching get and all later steps are skipped.
                    it.postAgendamento()
                    it.getAgendamento()
                }

                Log.i("res sync loader", "############# previsões")
                loader?.message = "Sincronizando previsões"
                PrevisaoRest(context).let {
                    it.postPrevisao()
                    it.getPrevisao()
                }

                Log.i("res sync loader", "############# metas")
                loader?.message = "Sincronizando metas"
                MetaRest(context).getMeta()

                Log.i("res sync loader", "############# compras")
                loader?.message = "Sincronizando compras"
                sRest.getCompras()

                Log.i("res sync loader", "############# pagamentos")
                loader?.message = "Sincronizando pagamentos"
                sRest.getPagamentos()

                Log.i("res sync loader", "############# adiantamentos")
                loader?.message = "Sincronizando adiantamentos"
                sRest.getAdiantamentos()

                null
            } catch (e: Exception) {
                e
            }
        }

    }
}
