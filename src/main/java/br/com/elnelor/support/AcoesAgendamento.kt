/*
 * Runs cancel, delete and edit actions for Agendamento records on behalf of an Activity. Cancel
 * and delete first ask a yes/no question. On YES they do the repository write in a DataLoader
 * whose doInBackground returns any caught Exception as its result instead of throwing.
 * onPostExecute then passes that exception to Delegate.processException or shows a success dialog
 * that fires the optional callback. Edit opens AgendamentoActivity for the record and finishes the
 * current activity.
 */
package br.com.elnelor.support

import android.app.Activity
import android.content.Context
import android.content.Intent

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.api.droidutil.dialog.RespostaListener
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.AgendamentoActivity
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Status
import br.com.elnelor.repositories.AgendamentoRepository

class AcoesAgendamento(var activity: Activity) {

    /**
     * Invoked with null after a successful cancel or delete. When it is left null, nobody is
     * notified.
     */
    var callback: ((data: Any?) -> Unit)? = null
    var agendamentoRepository: AgendamentoRepository

    init {
        // The repository implementation is obtained from Veloster's dynamic finder once, when this
        // object is constructed.
        agendamentoRepository = VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
    }

    /**
     * Keeps the row but marks it cancelado and clears syncOk, then stores the change with merge
     * rather than deleting it.
     */
    fun cancelarAgendamento(context: Context, ag: Agendamento) {
        Dialog.showQuestion(activity, "Você deseja remover esse agendamento permanentemente?", { result ->
            if (result == DialogResult.YES) {
                // Only a YES answer starts the background work; any other result leaves the record
                // untouched.
                object : DataLoader(activity = activity, message = "Removendo...") {
                    override fun doInBackground(vararg params: Any): Any? {
                        try {
                            ag.status = br.com.elnelor.models.Status.cancelado
                            ag.syncOk = false
                            agendamentoRepository.merge(ag)
                        } catch (e: Exception) {
                            // Returning the exception instead of throwing hands it to
                            // onPostExecute as the result, so the error is reported through the
                            // same path as success.
                            return e
                        }
                        return null
                    }

                    override fun onPostExecute(result: Any?) {
                        super.onPostExecute(result)
                        // Any non-Exception result, including null, is treated as success.
                        if (result is Exception) {
                            Delegate.processException(context, result)
                        } else {
                            // Both onOk and onCancel invoke the callback, so the caller is
                            // notified however the success dialog is closed.
                            Dialog.showSuccess(context, "Agendamento removido com sucesso", object : RespostaListener {
                                override fun onOk() {
                                    callback?.invoke(null)
                                }

                                override fun onCancel() {
                                    callback?.invoke(null)
                                }
                            })
                        }
                    }
                }.execute()
            }
        })
    }

    /**
     * Follows the same question, background and result flow as cancelarAgendamento, but deletes
     * the row through remove instead of merging a status change.
     */
    fun removerAgendamento(context: Context, ag: Agendamento) {
        Dialog.showQuestion(activity, "Você deseja remover esse agendamento permanentemente?", { result ->
            if (result == DialogResult.YES) {
                object : DataLoader(activity = activity, message = "Removendo...") {
                    override fun doInBackground(vararg params: Any): Any? {
                        try {
                            agendamentoRepository.remove(ag)
                        } catch (e: Exception) {
                            return e
                        }
                        return null
                    }

                    override fun onPostExecute(result: Any?) {
                        super.onPostExecute(result)
                        if (result is Exception) {
                            Delegate.processException(context, result)
                        } else {
                            Dialog.showSuccess(context, "Agendamento removido com sucesso", object : RespostaListener {
                                override fun onOk() {
                                    callback?.invoke(null)
                                }

                                override fun onCancel() {
                                    callback?.invoke(null)
                                }
                            })
                        }
                    }
                }.execute()
            }
        })
    }

    /**
     * Sends the record id and the calling activity's simple class name to AgendamentoActivity as
     * extras.
     */
    fun editarAgendamento(context: Context, ag: Agendamento) {
        val intent = Intent(context, AgendamentoActivity::class.java)
                .putExtra("id", ag.id)
                .putExtra("from", activity::class.java.simpleName)
        activity.startActivityForResult(intent, 500)
        // The current activity is finished right after the launch, so it does not stay on the back
        // stack beneath the editor.
        activity.finish()
    }
}
