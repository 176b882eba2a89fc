/*
 * Tests the previsão form: creating one from picks in the auxiliary selection dialogs, validation,
 * the confirmations on leaving, and editing an existing record. Each test gets one enabled safra,
 * one supplier and one insumo, stored after the shared setup. Helpers select an item in the last
 * shown selection dialog and submit a kg value, draining tasks each time so dialogs and saves have
 * finished before the assertions.
 */
package br.com.elnelor

import android.app.Activity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrevisaoActivityTest {
    /**
     * Finders and entities are created per test instance; the entities are persisted only after
     * AppTestSupport.setUp has run.
     */
    private val previsoes = getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
    private val safras = getDynamicFinder(SafraRepository::class.java, Safra::class.java)
    private val safra = Safra("Safra 2025")
    private val fornecedor = Fornecedor("Ana Uvas", codigo = "77")
    private val insumo = Insumo("uva", "Merlot")

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        safras.persist(safra)
        getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java).persist(fornecedor)
        getDynamicFinder(InsumoRepository::class.java, Insumo::class.java).persist(insumo)
    }

    /**
     * Tasks are drained first so the selection dialog opened by the button is showing, then its
     * listener is invoked as if the row had been tapped.
     */
    private fun <T : EntityBase<T>> pick(item: T) {
        runTasks()
        // The dialog's type argument is erased, so the cast to the picked item's type cannot be
        // checked.
        @Suppress("UNCHECKED_CAST")
        (ShadowDialog.getShownDialogs().last { it is CadastroAuxiliarDialog<*> } as CadastroAuxiliarDialog<T>)
            .itemSelectedClickListener(item)
    }

    private fun save(a: PrevisaoActivity, kg: String) {
        a.findViewById<EditText>(R.id.txtPrevisto).setText(kg)
        a.onSave(a.findViewById(R.id.txtPrevisto))
        runTasks()
    }

    @Test
    fun newPrevisaoIsSavedForThePicksAndLeavingAsksFirst() {
        val a = Robolectric.buildActivity(PrevisaoActivity::class.java, Intent()).setup().get()
        runTasks()
        // Saving with nothing picked is refused on the supplier first and stores nothing.
        save(a, "")
        assertTrue(latestDialogMessage()!!.contains("Por favor, selecione um fornecedor"))
        assertEquals(0, previsoes.list().size)

        a.onFornecedor(a.findViewById(R.id.btnFornecedor))
        pick(fornecedor)
        a.onInsumo(a.findViewById(R.id.btnInsumo))
        pick(insumo)
        save(a, "12500")
        // The safra comes from the only one stored, and a new previsão is saved as not yet synced.
        assertEquals(listOf(fornecedor.id, safra.id, insumo.id, 12500.0, false),
            with(previsoes.list().single()) { listOf(fornecedor!!.id, safra!!.id, insumo!!.id, kgPrevisto, syncOk) })
        // "cadastrar outra": the insumo is cleared, the supplier stays
        clickLatestDialog(BUTTON_POSITIVE)
        // The selection is kept in each button's tag, so a null tag means the insumo was cleared.
        assertNull(a.findViewById<Button>(R.id.btnInsumo).tag)
        assertEquals(fornecedor, a.findViewById<Button>(R.id.btnFornecedor).tag)

        a.onBackPressed()
        assertEquals("Deseja sair desse cadastro agora?", latestDialogMessage())
        clickLatestDialog(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        // Confirming the exit finishes the form and opens Home.
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun newFormRefusedForNoSupplierClosesOnConfirm() {
        val a = Robolectric.buildActivity(PrevisaoActivity::class.java, Intent()).setup().get()
        runTasks()
        // The save is refused for having no supplier, and the form must still close normally
        // afterwards.
        save(a, "10")
        a.onBackPressed()
        clickLatestDialog(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    fun editKeepsADecimalKgOnACommaLocale() {
        val p = Previsao(safra, fornecedor, insumo, 1234.56).also { previsoes.persist(it) }
        val a = Robolectric.buildActivity(PrevisaoActivity::class.java, Intent().putExtra("id", p.id)).setup().get()
        runTasks()
        // Under pt-rBR the field still shows comma grouping and a point decimal, and saving it
        // unchanged must read back the same 1234.56 exactly.
        assertEquals("1,234.56", a.findViewById<EditText>(R.id.txtPrevisto).text.toString())
        a.onSave(a.findViewById(R.id.txtPrevisto))
        runTasks()
        assertEquals(1234.56, previsoes.list().single().kgPrevisto!!, 0.0)
    }

    @Test
    fun editLoadsThePrevisaoAndSavesItUnsynced() {
        // a closed safra: the spinner must still offer it, first
        val antiga = Safra("Safra 2024", enable = false).also { safras.persist(it) }
        // Marked as synced so the test can check that editing clears the flag.
        val p = Previsao(antiga, fornecedor, insumo, 1500.0, "talhão 3").apply { syncOk = true }
        previsoes.persist(p)
        val a = Robolectric.buildActivity(PrevisaoActivity::class.java, Intent().putExtra("id", p.id)).setup().get()
        runTasks()
        assertEquals("Editar previsão", a.title.toString())
        // 1500.0 is shown as "1,500" with no decimals, and the buttons show the supplier's name
        // and the insumo's description.
        assertEquals(listOf("1,500", "talhão 3", "Ana Uvas", "Merlot"),
            listOf(R.id.txtPrevisto, R.id.txtObs, R.id.btnFornecedor, R.id.btnInsumo)
                .map { a.findViewById<TextView>(it).text.toString() })

        a.onBackPressed()
        // The negative button on the exit question keeps the form open.
        clickLatestDialog(BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)

        save(a, "2000")
        // The negative button on the dialog shown after saving an edit closes the form with
        // RESULT_OK.
        clickLatestDialog(BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The disabled safra stays on the record, and the edit resets syncOk so the change is sent
        // again.
        assertEquals(listOf(2000.0, antiga.id, false), with(previsoes.list().single()) { listOf(kgPrevisto, safra!!.id, syncOk) })
    }
}
