/*
 * Robolectric tests for the screen that lists one Fornecedor's Previsoes, opened with that
 * Fornecedor's id as the "id" extra. setUp fills the repositories with two Safras, two
 * Fornecedores, two Insumos, and a set of Agendamentos and Previsoes. Each record is chosen so
 * that it either should or should not count toward Ana's rows. Each test builds the activity
 * through open(), then reads rows through the list's adapter. It picks a row option through
 * AppTestSupport.tapRow and then answers the dialogs that follow through clickLatestDialog, in
 * that order.
 */
package br.com.elnelor

import android.content.DialogInterface.*
import android.content.Intent
import android.widget.*
import br.com.elnelor.AppTestSupport.clickLatestDialog
import br.com.elnelor.AppTestSupport.latestDialogMessage
import br.com.elnelor.AppTestSupport.runTasks
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrevisaoFornecedorActivityTest {
    /**
     * Kept as a field so the tests can reload the stored Previsoes by id after the screen has
     * changed them.
     */
    private val previsoes = getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
    private val ana = Fornecedor("Ana Uvas", codigo = "77")
    private lateinit var synced: Previsao
    private lateinit var unsynced: Previsao

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        // Destructuring takes the first Safra as safra, the default in ag. The second becomes
        // antes, used once to seed an Agendamento that must not count.
        val (safra, antes) = listOf(Safra("Safra 2025"), Safra("Safra 2024"))
        val outro = Fornecedor("Beto", codigo = "78")
        val (merlot, tannat) = listOf(Insumo("uva", "Merlot"), Insumo("uva", "Tannat"))
        val tecnico = Usuario("Téc", "tec@x.br")
        listOf(safra, antes).forEach(getDynamicFinder(SafraRepository::class.java, Safra::class.java)::persist)
        listOf(ana, outro).forEach(getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)::persist)
        listOf(merlot, tannat).forEach(getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)::persist)
        getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java).persist(tecnico)
        val agendamentos = getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
        // Every seeded Agendamento uses merlot and sets kgEntregue equal to kgPrevisto. So Tannat
        // has no deliveries, and the asserted totals do not show which of the two kg fields the
        // screen sums.
        fun ag(f: Fornecedor, kg: Double, st: Status, s: Safra = safra) = agendamentos.persist(Agendamento(
            turno = Turno.Manha, fornecedor = f, safra = s, usuario = tecnico, insumo = merlot, kgPrevisto = kg,
            kgEntregue = kg, status = st))
        // Only the first two count for Ana's Merlot row: 6000 + 5500 = 11500. The expected total
        // leaves out the pendente one, the one in antes and Beto's.
        ag(ana, 6000.0, Status.entregue)
        ag(ana, 5500.0, Status.entregue)
        ag(ana, 999.0, Status.pendente)
        ag(ana, 444.0, Status.entregue, antes)
        ag(outro, 777.0, Status.entregue)
        // synced has syncOk set so the remove test can check that it is kept and flagged rather
        // than deleted. unsynced does not, so removing it is expected to delete it.
        synced = Previsao(safra, ana, merlot, 10000.0).apply { syncOk = true }
        unsynced = Previsao(safra, ana, tannat, 3000.0)
        // Of these four, only synced and unsynced are expected on screen, giving the count of 2.
        // The removido one and Beto's are left out.
        listOf(synced, unsynced, Previsao(safra, ana, merlot, 1.0).apply { removido = true },
            Previsao(safra, outro, merlot, 2.0)).forEach(previsoes::persist)
    }

    /**
     * Runs the queued tasks after setup, so the adapter already holds the loaded rows when a test
     * reads it.
     */
    private fun open() = Robolectric.buildActivity(PrevisaoFornecedorActivity::class.java,
        Intent().putExtra("id", ana.id)).setup().get().also { runTasks() }

    /**
     * Builds a row through the adapter with no recycled view. Reads its four TextViews in the
     * order insumo, kg previsto, kg entregue, diferenca.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list).let { v ->
        listOf(R.id.txtInsumo, R.id.txtKgPrevisto, R.id.txtKgEntregue, R.id.txtDiferenca)
            .map { v.findViewById<TextView>(it).text.toString() }
    }

    /** option 0 Remover, 1 Editar */
    private fun choose(list: ListView, i: Int, option: Int) = AppTestSupport.tapRow(list, i, option)

    @Test
    fun listsTheSupplierPrevisoesWithDeliveredKgAndOpensEdit() {
        val activity = open()
        val list = activity.findViewById<ListView>(R.id.listPrevFornecedor)
        assertEquals("Ana Uvas", activity.title.toString())
        assertEquals(2, list.adapter.count)
        // Merlot has 11500 delivered against 10000 foreseen, giving + 1.500, with a dot for
        // thousands. Tannat has no delivered Agendamento, so both delivered and difference show -
        // - -.
        assertEquals(listOf("Merlot", "10.000", "11.500", "+ 1.500"), row(list, 0))
        assertEquals(listOf("Tannat", "3.000", "- - -", "- - -"), row(list, 1))

        // Row 1 is Tannat, so editing it should start PrevisaoActivity with unsynced's id.
        choose(list, 1, 1)
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(PrevisaoActivity::class.java.name, unsynced.id), listOf(edit.component!!.className, edit.getLongExtra("id", 0)))
    }

    @Test
    fun removeFlagsASyncedPrevisaoAndDeletesAnUnsyncedOne() {
        val list = open().findViewById<ListView>(R.id.listPrevFornecedor)
        // Each pass removes whatever is in row 0: first the synced Merlot Previsao, then the
        // unsynced Tannat one. left is the count expected after that pass.
        for (left in 1 downTo 0) {
            choose(list, 0, 0)
            assertEquals("Você deseja remover essa previsão permanentemente?", latestDialogMessage())
            // The first positive click answers the question. The second answers the next dialog
            // with deliver = false, so the count is checked once before runTasks and once after.
            clickLatestDialog(BUTTON_POSITIVE)
            clickLatestDialog(BUTTON_POSITIVE, deliver = false)
            assertEquals(left + 1, list.adapter.count) // the shown rows change only when the reload delivers
            runTasks()
            assertEquals(left, list.adapter.count)
        }
        // The synced Previsao stays stored with removido set and syncOk cleared, while the
        // unsynced one is gone from the repository.
        assertEquals(listOf(true, false), with(previsoes.load(synced.id)!!) { listOf(removido, syncOk) })
        assertNull(previsoes.load(unsynced.id))
    }
}
