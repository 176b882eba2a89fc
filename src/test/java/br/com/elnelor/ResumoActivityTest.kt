/*
 * Robolectric tests for the day summary screen, which groups the day's Agendamentos by Turno and
 * weighs their kg against the Metas. setUp stores one Fornecedor, Insumo and Usuario, and ag
 * builds each Agendamento on top of them. open() builds the activity and runs pending tasks so the
 * list is loaded before assertions. tap finds a row by the item's index in the adapter's items.
 * The tests cover the totals, the rows of each Turno, picking another date, and the remove, edit
 * and locked cases.
 */
package br.com.elnelor

import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import android.widget.*
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.util.*

@RunWith(RobolectricTestRunner::class)
class ResumoActivityTest {
    // by lazy defers getting the finder to its first use, which comes after setUp has run
    // AppTestSupport.setUp().
    private val agendamentos by lazy { getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java) }
    private val fornecedor = Fornecedor("Valdir")
    private val insumo = Insumo("uva", "Isabel")
    private val usuario = Usuario("João")
    private val iso = SimpleDateFormat("yyyy-MM-dd")

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java).persist(fornecedor)
        getDynamicFinder(InsumoRepository::class.java, Insumo::class.java).persist(insumo)
        getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java).persist(usuario)
    }

    // Moves today by offset days, then formats and reparses with iso, so the result is midnight of
    // that day. Two calls for the same day therefore give equal dates.
    private fun day(offset: Int): Date = Calendar.getInstance().run { add(Calendar.DAY_OF_MONTH, offset); iso.parse(iso.format(time)) }

    // Defaults to a Manha Agendamento for today with kgPrevisto kg. init runs before persist, so
    // any status, Turno, date or sync flag set there is what gets stored.
    private fun ag(kg: Double, init: Agendamento.() -> Unit = {}) =
        Agendamento(day(0), "", Turno.Manha, fornecedor, usuario = usuario, insumo = insumo, kgPrevisto = kg).apply(init)
            .also { agendamentos.persist(it) }

    private fun open() = Robolectric.buildActivity(ResumoActivity::class.java).setup().get().also { AppTestSupport.runTasks() }

    private fun View.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }
    private fun ResumoActivity.texts(vararg ids: Int) = window.decorView.texts(*ids)

    // With option null the row is tapped without picking from the options, as done for the
    // delivered Agendamento.
    private fun ResumoActivity.tap(item: Agendamento, option: Int? = null) {
        AppTestSupport.tapRow(findViewById(R.id.listViewResumo), adapter!!.items.indexOf(item), option)
    }

    @Test
    fun dayListsEachTurnoWithItsAgendamentosAndTotalAgainstItsMeta() {
        val metas = getDynamicFinder(MetaRepository::class.java, Meta::class.java)
        // Today's Metas are 50000 Manha and 20000 Tarde, 70000 in all. The Manha Meta for tomorrow
        // must not count.
        listOf(Meta(Turno.Manha, 50000.0, day(0)), Meta(Turno.Tarde, 20000.0, day(0)), Meta(Turno.Manha, 9000.0, day(1))).forEach { metas.persist(it) }
        val manha = ag(32000.0)
        val tarde = ag(5000.0) { turnoPrevisto = Turno.Tarde }
        // The cancelado one and tomorrow's one must not count, leaving 32000 + 5000 = 37000
        // agendado and 70000 - 37000 = 33000 disponivel.
        ag(7000.0) { status = Status.cancelado }
        ag(1000.0) { dataPrevista = day(1) }

        val a = open()

        assertEquals(listOf("70.000 KG", "37.000 KG", "33.000 KG"), a.texts(R.id.txtResumoMeta, R.id.txtResumoAgendado, R.id.txtResumoDisponivel))
        // Eight items, of which only the two stored Agendamentos carry a nonzero id. Rows 0 and 2,
        // around the Manha one, are checked below as its heading and its total row.
        assertEquals(listOf(0L, manha.id, 0L, 0L, tarde.id, 0L, 0L, 0L), a.adapter!!.items.map { it.id })
        val rows = (0..2).map { a.adapter!!.getView(it, null, a.findViewById(R.id.listViewResumo)) }
        assertEquals("TURNO DA MANHÃ", (rows[0] as TextView).text.toString())
        assertEquals(listOf("Valdir", "Isabel"), rows[1].texts(R.id.txtFornecedor, R.id.txtInsumo))
        // The Manha total row counts only Manha: 50000 - 32000 = 18000.
        assertEquals(listOf("50.000 KG", "32.000 KG", "18.000 KG"), rows[2].texts(R.id.txtMeta, R.id.txtAgendado, R.id.txtDisponivel))
    }

    @Test
    fun anotherDatePickedIsListedAndRemembered() {
        ag(4000.0) { dataPrevista = day(1) }
        val a = open()
        // onSelectDate is called directly with the date button. The picker in the latest dialog is
        // then set to tomorrow and confirmed.
        a.onSelectDate(a.findViewById<Button>(R.id.btnData))
        val dialog = ShadowDialog.getLatestDialog()
        val c = Calendar.getInstance().apply { time = day(1) }
        dialog.findViewById<DatePicker>(R.id.datePicker1).updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        dialog.findViewById<Button>(R.id.btnDatePickerSelect).performClick()
        AppTestSupport.runBackgroundOnly()
        // Six is the row count for today with no Agendamentos. The first test's eight are these
        // six plus its two Agendamentos.
        assertEquals(6, a.adapter!!.count) // the shown rows change only when the reload delivers
        AppTestSupport.runTasks()

        // The button shows the date as dd/MM/yyyy, and the total is tomorrow's single 4000 kg
        // Agendamento.
        val shown = listOf(SimpleDateFormat("dd/MM/yyyy").format(c.time), "4.000 KG")
        assertEquals(shown, a.texts(R.id.btnData, R.id.txtResumoAgendado))
        assertEquals(shown, open().texts(R.id.btnData, R.id.txtResumoAgendado)) // remembered in data_selecionada
    }

    @Test
    fun removeCancelsSyncedDeletesUnsyncedEditOpensItAndDeliveredCannotChange() {
        // Four cases: synced and local are to be removed, delivered is entregue and so cannot
        // change, and edited is opened for editing.
        val synced = ag(1000.0) { syncOk = true }
        val local = ag(2000.0)
        val delivered = ag(3000.0) { status = Status.entregue; syncOk = true }
        val edited = ag(4000.0)
        val a = open()

        for (item in listOf(synced, local)) {
            // Option 0 removes the row's Agendamento.
            a.tap(item, 0)
            repeat(2) { AppTestSupport.clickLatestDialog(BUTTON_POSITIVE) } // Sim, then OK on the success message reloads
        }
        // Removing the synced Agendamento keeps it with status cancelado and syncOk cleared, while
        // the local one is deleted.
        agendamentos.load(synced.id).let { assertEquals(Status.cancelado, it.status); assertFalse(it.syncOk) }
        assertNull(agendamentos.load(local.id))
        // What is left is delivered 3000 + edited 4000 = 7000. The cancelado one and the deleted
        // one no longer count.
        assertEquals(listOf("7.000 KG"), a.texts(R.id.txtResumoAgendado))

        // Tapped without an option, the entregue one only shows a message.
        a.tap(delivered)
        assertEquals("Esse agendamento já foi entregue, portanto não pode ser alterado.", AppTestSupport.latestDialogMessage())

        // Option 1 edits, starting AgendamentoActivity with the item's id.
        a.tap(edited, 1)
        assertEquals(listOf(AgendamentoActivity::class.java.name, edited.id),
            shadowOf(a).nextStartedActivity.run { listOf(component!!.className, getLongExtra("id", 0)) })
    }
}
