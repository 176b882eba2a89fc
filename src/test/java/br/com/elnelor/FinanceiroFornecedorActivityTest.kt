/*
 * Tests the supplier finance screen, which is opened with a "codigo" extra. Setup stores safras,
 * one supplier, compras, a pagamento and an adiantamento. The test reads the year spinner, the
 * header, the totals and the empty-list messages. It then switches the year and checks that the
 * rows change only after all queued tasks have run.
 */
package br.com.elnelor

import android.content.Intent
import android.view.View
import android.widget.*
import br.com.elnelor.AppTestSupport.runTasks
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FinanceiroFornecedorActivityTest {

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        val safras = getDynamicFinder(SafraRepository::class.java, Safra::class.java)
        // Two of these name 2024 and 2021 is the oldest, yet the spinner check below expects each
        // year once and only the newest three, newest first.
        listOf("Safra 2021", "Safra 2024", "Safra 2022", "Uva 2024", "Safra 2023").forEach { safras.persist(Safra(it)) }
        getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
            .persist(Fornecedor("Ana Uvas", codigo = "123"))
        getDynamicFinder(CompraRepository::class.java, Compra::class.java).apply {
            // Only the last two numbers reach the totals below: 1000.5 + 2000.0 gives quantity
            // 3.000,50 and 1500.25 + 2500.0 gives value 4.000,25, while the 2023 row and supplier
            // 999 stay out of the 2024 figures.
            persist(Compra(2024, 123, "", 0, "Merlot", 1000.5, 1500.25))
            persist(Compra(2024, 123, "", 0, "Tannat", 2000.0, 2500.0))
            persist(Compra(2023, 123, "", 0, "Isabel", 700.0, 900.0))
            persist(Compra(2024, 999, "", 0, "Outro", 5.0, 5.0))
        }
        getDynamicFinder(PagamentoRepository::class.java, Pagamento::class.java)
            .persist(Pagamento(2024, 123, vlPgto = 1000.0))
        getDynamicFinder(AdiantamentoRepository::class.java, Adiantamento::class.java)
            .persist(Adiantamento(2024, 123, valorAdiantado = 500.0))
    }

    @Test
    fun showsTheLastThreeYearsAndTheChosenYearsTotals() {
        val activity = Robolectric.buildActivity(FinanceiroFornecedorActivity::class.java,
            Intent().putExtra("codigo", "123")).setup().get()
        runTasks()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val empties = listOf(R.id.txtEmptyCompras, R.id.txtEmptyPagamentos, R.id.txtEmptyAdiantamentos)
        val spinner = activity.findViewById<Spinner>(R.id.spSafra)
        assertEquals(listOf("2024", "2023", "2022"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals(listOf("123", "Ana Uvas"), listOf(R.id.txtCodigoFornec, R.id.txtRazaoSocial).map { text(it) })
        // Soma total pago is 1000.0 paid + 500.0 advanced, and saldo is value minus that sum,
        // 4000.25 − 1500.00 = 2500.25, printed with dot grouping and comma decimals.
        assertEquals(listOf("3.000,50", "4.000,25", "1.000,00", "500,00", "R$ 1.500,00", "R$ 2.500,25"),
            listOf(R.id.txtTotalQtd, R.id.txtTotalValor, R.id.txtTotalPago, R.id.txtTotalAdiantado,
                R.id.txtSomaTotalPago, R.id.txtSaldo).map { text(it) })
        assertEquals(listOf(false, false, false), empties.map { shown(it) })

        // Index 1 is 2023, which has the Isabel compra (value 900.00) but no pagamento or
        // adiantamento, so saldo equals that value and two of the three empty messages appear.
        spinner.setSelection(1)
        AppTestSupport.runBackgroundOnly()
        assertEquals(2, activity.compraAdapter!!.count) // the shown rows change only when the load delivers
        runTasks()
        assertEquals(listOf("Isabel"), activity.compraAdapter!!.items.map { it.descricao })
        assertEquals("R$ 900,00", text(R.id.txtSaldo))
        assertEquals(listOf(false, true, true), empties.map { shown(it) })
    }
}
