/*
 * Binds Fornecedor records into rows inflated from column_fornecedor, showing the name, the
 * vineyard registration number, the phone numbers and an address loaded through
 * EnderecoRepository. Each getView reuses the row's ViewHolder from the view tag, writes the text
 * fields, tidies the comma-separated phone string, then loads the supplier's Endereco by id, so
 * one repository lookup runs every time a row is bound.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.R
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.repositories.EnderecoRepository

class FornecedorAdapter(val items: MutableList<Fornecedor>, var activity: AppCompatActivity) : BaseAdapter() {

    /**
     * Dynamic finder obtained once per adapter from VelosterRepository and used only in getView.
     */
    var enderecoRepository: EnderecoRepository = VelosterRepository.getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): Any? = items[position]

    override fun getCount(): Int = items.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val fornecedor = items[position]

        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.column_fornecedor, parent, false)
            holder = ViewHolder(fornecedor, view)
        } else {
            holder = view.tag as ViewHolder
        }
        view.tag = holder
        holder.fornecedor = fornecedor

        holder.nomeFornecedor.text = fornecedor.toString()
        holder.txtCadViticola.text = "Nº Cad. Vitícola: ${fornecedor.numeroCadastro}"

        // Trimmed first so that the comma checks below look at the real first and last characters.
        holder.telefoneFornecedor.text = fornecedor.telefone.trim()
        // Once a comma is present there are three cases: a leading comma blanks the field; with no
        // trailing comma, each comma becomes a line break, so "1111,2222" shows on two lines;
        // otherwise the trailing commas are stripped, so "1111," becomes "1111".
        if (holder.telefoneFornecedor.text.contains(",")) {
            if(holder.telefoneFornecedor.text.first() == ',') {
                holder.telefoneFornecedor.text = ""
            } else if(holder.telefoneFornecedor.text.last() != ',') {
                holder.telefoneFornecedor.text = holder.telefoneFornecedor.text
                        .toString()
                        .replace(",", "\n")
            } else {
                holder.telefoneFornecedor.text = holder.telefoneFornecedor.text.trim(',')
            }
        }

        val endereco = enderecoRepository.load(fornecedor.endereco.id)

        holder.enderecoFornecedor.text = endereco.toString()

        return view
    }

    inner class ViewHolder(var fornecedor: Fornecedor, view: View) {
        var nomeFornecedor: TextView = view.findViewById(R.id.txtNomeFornecedor)
        var telefoneFornecedor: TextView = view.findViewById(R.id.txtTelefoneFornecedor)
        var enderecoFornecedor: TextView = view.findViewById(R.id.txtEnderecoFornecedor)
        var txtCadViticola: TextView = view.findViewById(R.id.txtCadViticola)
    }
}
