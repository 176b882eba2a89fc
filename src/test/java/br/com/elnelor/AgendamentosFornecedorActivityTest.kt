/*
 * Robolectric tests of the screen listing one supplier's agendamentos: which rows it shows and how
 * they are formatted, the missing-id error, and the row menu's cancel and edit actions. ag builds
 * a record for the shared supplier, user and insumo, dated now and in the morning shift, lets a
 * block adjust it, then persists it. open starts the screen with the supplier's id and runs queued
 * tasks, and tap clicks a record's row by its index in the adapter, optionally picking a menu
 * option.
 */
package br.com.elnelor

import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.widget.*
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AgendamentosFornecedorActivityTest {
    /**
     * Lazy, so the finders are created on first use in setUp, after AppTestSupport.setUp has run.
     */
    private val agendamentos by lazy { getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java) }
    private val fornecedores by lazy { getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java) }
    /**
     * Built with each test instance and persisted in setUp, so their ids are set before ag uses
     * them.
     */
    private val fornecedor = Fornecedor("Valdir Bortolini")
    private val insumo = Insumo("uva", "Isabel")
    private val usuario = Usuario("João")

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        fornecedores.persist(fornecedor)
        getDynamicFinder(InsumoRepository::class.java, Insumo::class.java).persist(insumo)
        getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java).persist(usuario)
    }

    private fun ag(kg: Double, init: Agendamento.() -> Unit = {}) =
        Agendamento(Date(), "", Turno.Manha, fornecedor, usuario = usuario, insumo = insumo, kgPrevisto = kg).apply(init)
            .also { agendamentos.persist(it) }

    private fun open(intent: Intent = Intent().putExtra("id", fornecedor.id)) =
        Robolectric.buildActivity(AgendamentosFornecedorActivity::class.java, intent).setup().get().also { AppTestSupport.runTasks() }

    private fun AgendamentosFornecedorActivity.tap(item: Agendamento, option: Int? = null) {
        AppTestSupport.tapRow(findViewById(R.id.listAgendFornecedor), adapter!!.items.indexOf(item), option)
    }

    @Test
    fun listsTheSuppliersNonCancelledAgendamentosAndNothingWithoutId() {
        val pendente = ag(32000.0)
        // Delivered with kilograms and graduation, so those two columns have values to show.
        val entregue = ag(12000.0) { status = Status.entregue; kgEntregue = 12345.0; graduacao = "15.2" }
        ag(7000.0) { status = Status.cancelado }
        // Belongs to another supplier and must not be listed.
        ag(1000.0) { fornecedor = Fornecedor("Outro").also { fornecedores.persist(it) } }

        val a = open()

        assertEquals("Valdir Bortolini", a.title)
        // Of the four records, the cancelled one and the other supplier's are left out, leaving
        // two.
        assertEquals(2, a.adapter!!.count)
        val today = SimpleDateFormat("dd/MM/yy").format(Date())
        fun texts(item: Agendamento) = a.adapter!!.getView(a.adapter!!.items.indexOf(item), null, null)!!.run {
            listOf(R.id.txtData, R.id.txtInsumo, R.id.txtAgendado, R.id.txtEntregue, R.id.txtGraduacao).map { findViewById<TextView>(it).text.toString() }
        }
        // Kilograms use a period for thousands, and a missing delivered amount or graduation shows
        // as "- - -".
        assertEquals(listOf(today, "Isabel", "32.000", "- - -", "- - -"), texts(pendente))
        assertEquals(listOf(today, "Isabel", "12.000", "12.345", "15.2"), texts(entregue))

        // Without an id the list stays empty and the error names the default id 0.
        assertEquals(0, open(Intent()).adapter!!.count)
        assertEquals("Id = 0", AppTestSupport.latestDialogMessage())
    }

    @Test
    fun removeCancelsEditOpensItAndDeliveredCannotChange() {
        val synced = ag(1000.0) { syncOk = true }
        val delivered = ag(3000.0) { status = Status.entregue; syncOk = true }
        val edited = ag(4000.0)
        val a = open()

        // Option 0 asks first; confirming marks the record cancelled instead of deleting it, as
        // the load below shows.
        a.tap(synced, 0)
        AppTestSupport.clickLatestDialog(BUTTON_POSITIVE) // Sim
        AppTestSupport.clickLatestDialog(BUTTON_POSITIVE, deliver = false) // OK on the success message reloads
        assertEquals(3, a.adapter!!.count) // the shown rows change only when the reload delivers
        AppTestSupport.runTasks()
        assertEquals(Status.cancelado, agendamentos.load(synced.id).status)
        assertEquals(2, a.adapter!!.count)

        // Tapping a delivered row shows the refusal instead of the menu.
        a.tap(delivered)
        assertEquals("Esse agendamento já foi entregue, portanto não pode ser alterado.", AppTestSupport.latestDialogMessage())

        // Option 1 opens the form with the agendamento's id.
        a.tap(edited, 1)
        assertEquals(listOf(AgendamentoActivity::class.java.name, edited.id),
            shadowOf(a).nextStartedActivity.run { listOf(component!!.className, getLongExtra("id", 0)) })
    }
}
