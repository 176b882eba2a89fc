/*
 * Robolectric tests of the agendamento form: creating and editing records through its dialogs,
 * validation messages, supplier document warnings, leaving the screen, supplier search and the
 * kilogram field's thousands grouping. Each test starts from AppTestSupport.setUp, which queues
 * AsyncTasks until runTasks, then seeds two users, a safra, a supplier and two insumos, and stores
 * the second user's email as the "email" preference. Choices in auxiliary dialogs go through pick,
 * which types into the autocomplete and polls the main looper until suggestions arrive and the
 * dialog closes.
 */
package br.com.elnelor

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import br.com.elnelor.AppTestSupport.clickLatestDialog
import br.com.elnelor.AppTestSupport.latestDialogMessage
import br.com.elnelor.AppTestSupport.runTasks
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.mobilemind.veloster.exceptions.EntityValidatorException
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class AgendamentoActivityTest {
    /**
     * A getter, so each access builds the finder anew against the database prepared in setUp.
     */
    private val agendamentos get() = getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
    private lateinit var ana: Usuario
    private lateinit var bruno: Usuario
    private lateinit var safra: Safra
    private lateinit var valdir: Fornecedor
    private lateinit var isabel: Insumo

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        // Two users, so the spinner's preselection can be checked against the stored email rather
        // than just the first row.
        ana = Usuario("Ana", "ana@elnelor.com.br").also { save(UsuarioRepository::class.java, it) }
        bruno = Usuario("Bruno", "bruno@elnelor.com.br").also { save(UsuarioRepository::class.java, it) }
        safra = Safra("Safra 2026").also { save(SafraRepository::class.java, it) }
        valdir = Fornecedor("Valdir Bortolini", codigo = "1021").also { save(FornecedorRepository::class.java, it) }
        isabel = Insumo("uva", "Isabel").also { save(InsumoRepository::class.java, it) }
        save(InsumoRepository::class.java, Insumo("adubo", "Adubo orgânico"))
        // commit writes synchronously, so the preference is in place before open creates the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("email", bruno.email).commit()
    }

    @Test
    fun newAgendamentoPickedThroughDialogsIsSavedPendenteAndUnsynced() {
        val a = open(Intent().putExtra("from", "HomeActivity"))
        // The user spinner preselects the user whose email matches the stored "email" preference,
        // not the first one saved.
        assertEquals(bruno, a.findViewById<Spinner>(R.id.spUsuario).selectedItem)
        a.onDate(a.findViewById(R.id.txtDataAgendamento))
        val dateDialog = ShadowDialog.getLatestDialog()
        // DatePicker months start at zero, so month index 1 is the second month, which the
        // formatted check below expects.
        dateDialog.findViewById<DatePicker>(R.id.datePicker1).updateDate(2026, 1, 20)
        dateDialog.findViewById<Button>(R.id.btnDatePickerSelect).performClick()
        // A lowercase fragment from the middle of the supplier's name is enough to find it.
        pick(a, "bort") { a.onFornecedor(it) }
        // Uppercase text picks the fertilizer, not the uva insumo, so the price field stays
        // visible and 3.5 is saved.
        pick(a, "ADU") { a.onInsumo(it) }
        a.findViewById<Spinner>(R.id.spTurno).setSelection(Turno.Manha.ordinal)
        a.findViewById<EditText>(R.id.txtKgPrevisto).setText("12500")
        // The field regroups 12500 with a thousands comma, yet the record below still holds
        // 12500.0.
        assertEquals("12,500", a.findViewById<EditText>(R.id.txtKgPrevisto).text.toString())
        a.findViewById<EditText>(R.id.txtPreco).setText("3.5")
        // onSalvar takes any view; the obs field is passed only as the click source.
        a.onSalvar(a.findViewById(R.id.txtObs))
        // Saving runs on a queued AsyncTask, so nothing is stored until runTasks.
        runTasks()

        assertEquals("Agendamento salvo com sucesso! Deseja fazer um novo agendamento?", latestDialogMessage())
        val s = agendamentos.list().single()
        assertEquals(Status.pendente, s.status)
        assertFalse(s.syncOk)
        assertEquals("20/02/2026", SimpleDateFormat("dd/MM/yyyy").format(s.dataPrevista))
        assertEquals(listOf(Turno.Manha, valdir.id, "Adubo orgânico", bruno.id, safra.id, 12500.0, 3.5),
            listOf(s.turnoPrevisto, s.fornecedor!!.id, s.insumo!!.nome, s.usuario!!.id, s.safra!!.id, s.kgPrevisto, s.preco))
        // Declining a new agendamento starts Home, as the "from" extra says, and finishes the
        // form.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun missingTurnoSupplierInsumoAndKgShowTheirMessagesAndStoreNothing() {
        // With no extras the form is new; turno, supplier, insumo and kilograms are all empty.
        val a = open(Intent())
        a.onSalvar(a.findViewById(R.id.txtObs))
        runTasks()
        // All four messages come together, one per line, since Delegate joins a validation
        // failure's messages with line breaks.
        assertEquals("Por favor, selecione um turno\nPor favor, selecione um fornecedor\n" +
            "Por favor, selecione um insumo\nPor favor, informe a quantidade prevista", latestDialogMessage())
        // A failed validation stores nothing.
        assertTrue(agendamentos.list().isEmpty())
        // the constructor's default turno is no shift either
        assertEquals("Por favor, selecione um turno", assertThrows(EntityValidatorException::class.java) {
            // Persisting without the screen shows the turno rule lives in the entity validator,
            // not only in the form.
            agendamentos.persist(Agendamento(fornecedor = valdir, safra = safra, usuario = ana, insumo = isabel))
        }.message)
    }

    @Test
    fun supplierDocumentWarningsShowBeforeSavingWithoutBlockingIt() {
        // Two more suppliers, so each of the three has a different combination of missing
        // documents.
        val neusa = Fornecedor("Neusa Zanotto", codigo = "1103").also { save(FornecedorRepository::class.java, it) }
        val peruzzo = Fornecedor("Cantina Peruzzo", codigo = "1047").also { save(FornecedorRepository::class.java, it) }
        // row stores a SafraFornecedor with the caderno and viticola flags for a supplier in this
        // safra, optionally tied to an insumo.
        fun row(f: Fornecedor, caderno: Boolean, viticola: Boolean, insumo: Insumo?) = save(SafraFornecedorRepository::class.java,
            SafraFornecedor(caderno, viticola, f, safra).also { it.insumo = insumo })
        // The expected warnings match a document counting only when every row of the supplier has
        // its flag: the first supplier has one row lacking each, so both are reported; the second
        // lacks viticola in both rows; the third lacks caderno in both.
        row(valdir, false, true, isabel); row(valdir, true, false, null)
        row(neusa, true, false, null); row(neusa, true, false, isabel)
        row(peruzzo, false, true, isabel); row(peruzzo, false, true, null)
        val a = open(Intent())
        a.findViewById<Spinner>(R.id.spTurno).setSelection(Turno.Tarde.ordinal)
        pick(a, "isa") { a.onInsumo(it) }
        a.findViewById<EditText>(R.id.txtKgPrevisto).setText("800")
        val expected = mapOf("bort" to R.string.fornecedor_caderno_campo_e_cadastro_viticola_false,
            "zanot" to R.string.fornecedor_cadastro_viticola_false, "peruz" to R.string.fornecedor_caderno_campo_false)
        // Each pass switches supplier and saves again; the warning dialog waits for an answer, so
        // nothing is stored during the loop.
        for ((name, message) in expected) {
            pick(a, name) { a.onFornecedor(it) }
            a.onSalvar(a.findViewById(R.id.txtObs))
            runTasks()
            assertEquals(name, a.getString(message), latestDialogMessage())
        }
        assertTrue(agendamentos.list().isEmpty())
        // Confirming the last warning saves with the last supplier picked, so a warning does not
        // block the save.
        clickLatestDialog()
        assertEquals(peruzzo, agendamentos.list().single().fornecedor)
    }

    @Test
    fun editLoadsTheRecordHidesPriceForUvaAndSavesItUnsynced() {
        // A cancelled, already synced record with an order number and notes, to check that editing
        // loads every field and resets both states on save.
        val stored = Agendamento(SimpleDateFormat("dd/MM/yyyy").parse("15/02/2026")!!, "0007", Turno.Tarde, valdir,
            safra, ana, isabel, 12500.0, obs = "Moega 2", status = Status.cancelado).also { it.syncOk = true }
        agendamentos.persist(stored)
        val a = open(Intent().putExtra("id", stored.id).putExtra("from", "ResumoActivity"))
        // An "id" extra puts the form in edit mode.
        assertEquals("Editar Agendamento", a.title)
        // The supplier button shows code and name joined by " - ", and kilograms reload with
        // thousands grouping.
        assertEquals(listOf("15/02/2026", "0007", "12,500", "Moega 2", "1021 - Valdir Bortolini", "Isabel"),
            listOf(R.id.txtDataAgendamento, R.id.txtOrdem, R.id.txtKgPrevisto, R.id.txtObs, R.id.btnFornecedor, R.id.btnInsumo)
                .map { a.findViewById<TextView>(it).text.toString() })
        assertEquals(Turno.Tarde, a.findViewById<Spinner>(R.id.spTurno).selectedItem)
        assertEquals(ana, a.findViewById<Spinner>(R.id.spUsuario).selectedItem)
        // Price is hidden while the insumo is uva and shown again once another insumo is picked.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutPreco).visibility)
        pick(a, "adubo") { a.onInsumo(it) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutPreco).visibility)
        a.onSalvar(a.findViewById(R.id.txtObs))
        runTasks()
        val s = agendamentos.list().single()
        // Saving an edit makes the record unsynced and pending, even though it was stored
        // cancelled and synced.
        assertEquals(listOf(false, Status.pendente, "Adubo orgânico", 12500.0), listOf(s.syncOk, s.status, s.insumo!!.nome, s.kgPrevisto))
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        // For an edit, the "from" extra decides where the form returns.
        assertEquals(ResumoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    fun editShowsAMissingKgEmptyAndKeepsDecimalKgOnACommaLocale() {
        fun stored(kg: Double) = Agendamento(turno = Turno.Manha, fornecedor = valdir, safra = safra, usuario = ana,
            insumo = isabel, kgPrevisto = kg).also { agendamentos.persist(it) }
        // Saved with a quantity so validation passes, then set to null in SQL to reach the
        // missing-kg case.
        val semKg = stored(1.0)
        agendamentos.veloster.executeNativeQuery("update agendamentos set kgPrevisto = null")
        val a = open(Intent().putExtra("id", semKg.id))
        // A null quantity is shown as an empty field, not as zero.
        assertEquals("", a.findViewById<TextView>(R.id.txtKgPrevisto).text.toString())
        val b = open(Intent().putExtra("id", stored(1234.56).id))
        assertEquals("1,234.56", b.findViewById<TextView>(R.id.txtKgPrevisto).text.toString())
    }

    @Test
    fun leavingAsksFirstThenReturnsHomeForNewAndPerFromForEdit() {
        // A new record leaves to Home even when "from" names another screen.
        val newOne = open(Intent().putExtra("from", "ResumoActivity"))
        newOne.onBackPressed()
        assertEquals("Deseja sair desse cadastro agora?", latestDialogMessage())
        // Declining the exit question keeps the form open.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(newOne.isFinishing)
        newOne.onBackPressed()
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(HomeActivity::class.java.name, shadowOf(newOne).nextStartedActivity.component!!.className)
        assertTrue(newOne.isFinishing)

        val stored = Agendamento(turno = Turno.Manha, fornecedor = valdir, safra = safra, usuario = ana, insumo = isabel)
        agendamentos.persist(stored)
        // When editing, leaving goes back to the screen named in "from".
        val edit = open(Intent().putExtra("id", stored.id).putExtra("from", "AgendamentosFornecedorActivity"))
        edit.onBackPressed()
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val next = shadowOf(edit).nextStartedActivity
        assertEquals(AgendamentosFornecedorActivity::class.java.name, next.component!!.className)
        // The returned "id" extra carries the supplier's id, not the agendamento's.
        assertEquals(valdir.id, next.getLongExtra("id", 0))
    }

    @Test
    fun supplierSearchNeedsThreeLettersAndIgnoresCaseAnywhere() {
        val a = open(Intent())
        // Opened through the supplier handler, so the auxiliary dialog's adapter holds suppliers.
        a.onFornecedor(a.findViewById(R.id.btnFornecedor))
        runTasks()
        val adapter = auxDialog().txtAdapter!!
        fun search(text: String): List<Any?> {
            var done = false
            // Filtering completes asynchronously; the listener sets the flag and await pumps the
            // main looper until it does.
            adapter.filter.filter(text) { done = true }
            await { done }
            return (0 until adapter.count).map { adapter.getItem(it).toString() }
        }
        // Three uppercase letters match inside the name, ignoring case.
        assertEquals(listOf("1021 - Valdir Bortolini"), search("TOL"))
        // Two letters return nothing, even though they occur in the name.
        assertEquals(emptyList<Any>(), search("to"))
    }

    @Test
    fun kgFieldGroupsThousandsAndRegroupsAfterEdits() {
        val kg = open(Intent()).findViewById<EditText>(R.id.txtKgPrevisto)
        // Each pair is typed text and expected display; the third shows a misplaced separator
        // dropped and the digits regrouped, 1,234,5678 becoming 12,345,678, and the cursor must
        // end after the last character.
        for ((typed, shown) in listOf("999" to "999", "1234567" to "1,234,567", "1,234,5678" to "12,345,678", "1234.56" to "1,234.56")) {
            kg.setText(typed)
            assertEquals(shown, kg.text.toString())
            assertEquals(shown.length, kg.selectionStart)
        }
    }

    /**
     * Persists any entity through the dynamic finder for its repository interface and class.
     */
    private fun <T : EntityBase<T>> save(repo: Class<out ResourceRepository<T>>, entity: T) =
        getDynamicFinder(repo, entity.javaClass).persist(entity)

    /**
     * setup takes the activity through create, start and resume; runTasks then completes the
     * loaders queued while opening.
     */
    private fun open(intent: Intent): AgendamentoActivity =
        Robolectric.buildActivity(AgendamentoActivity::class.java, intent).setup().get().also { runTasks() }

    /** Opens a CadastroAuxiliarDialog through [handler], types [text] and picks the first suggestion. */
    private fun pick(a: AgendamentoActivity, text: String, handler: (View) -> Unit) {
        // The supplier button is passed to every handler; only the handler decides which dialog
        // opens.
        handler(a.findViewById(R.id.btnFornecedor))
        runTasks()
        val dialog = auxDialog()
        val field = dialog.findViewById<AutoCompleteTextView>(R.id.txtAutocomplete)
        field.setText(text)
        // Suggestions come from filtering, which completes asynchronously, so the test polls
        // instead of relying on runTasks.
        await { dialog.txtAdapter!!.count > 0 }
        // The listener is called directly with a throwaway ListView bound to the same adapter,
        // choosing position 0, the first suggestion.
        field.onItemClickListener.onItemClick(ListView(a).apply { adapter = dialog.txtAdapter }, field, 0, 0)
        // Selecting closes the dialog, so waiting for that ensures the choice has been applied to
        // the form.
        await { !dialog.isShowing }
    }

    /**
     * The most recently shown auxiliary dialog, skipping other dialogs such as the date picker.
     */
    private fun auxDialog() = ShadowDialog.getShownDialogs().filterIsInstance<CadastroAuxiliarDialog<*>>().last()

    /**
     * Polls every 10 ms, idling the main looper each time, and fails the test after 5 seconds.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
