/*
 * A title-less dialog for picking one entity of type T through an autocomplete field whose
 * FilterAdapter searches the given repository. Picking a suggestion passes the item to
 * itemSelectedClickListener, hides the keyboard, and dismisses the dialog 500 ms later. The main
 * view is hidden in onCreate and shown again in onStart once a DataLoader has finished.
 */
package br.com.elnelor

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import br.com.elnelor.adapter.CadastroAuxiliarConteudoAdapter
import br.com.elnelor.adapter.FilterAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.EntityBase
import br.com.elnelor.repositories.GenericFinderRepository

class CadastroAuxiliarDialog<T : EntityBase<T>>(
    val activity: AppCompatActivity,
    val repository: GenericFinderRepository<T>,
    val itemSelectedClickListener: (item: T) -> Unit
) :  Dialog(activity) {

    var adapter: CadastroAuxiliarConteudoAdapter<T>? = null
    var txtAdapter: FilterAdapter<T>? = null
    var items = mutableListOf<T>()

    /**
     * Appends every entity the criteria lists to items without clearing it first.
     */
    fun dataLoad() {
        var criteria = repository.createCriteria()
        val list = criteria.list()
        items.addAll(list)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.cadastro_auxiliar_dialog)

        txtAdapter = FilterAdapter(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, repository)
        findViewById<AutoCompleteTextView>(R.id.txtAutocomplete).setAdapter(txtAdapter)
        findViewById<AutoCompleteTextView>(R.id.txtAutocomplete).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                // Unchecked cast; it holds only as long as the FilterAdapter's entries are T
                // instances.
                val item = parent!!.getItemAtPosition(position) as T
                itemSelectedClickListener.invoke(item)

                var keyBoard: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyBoard.hideSoftInputFromWindow(view!!.getApplicationWindowToken(), 0);
                // dismiss the dialog after a short delay
                Thread {
                    Thread.sleep(500)
                    activity.runOnUiThread({
                        dismiss()
                    });
                }.start()
            }
        }
        // Kept hidden until the loader started in onStart reaches onPostExecute.
        findViewById<LinearLayout>(R.id.dialogMainView).visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        object: DataLoader("Carregando.. Aguarde...", activity) {
            // Does no work in the background, so the loader only shows its progress message before
            // onPostExecute reveals the main view.
            override fun doInBackground(vararg params: Any?): Any? = null
            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                findViewById<LinearLayout>(R.id.dialogMainView).visibility = View.VISIBLE
            }
        }.execute()
    }
}
