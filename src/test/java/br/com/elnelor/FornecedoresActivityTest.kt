/*
 * Tests the supplier list screen: searching by partial name, how each row is laid out, the
 * long-press style menu reached by tapping a row, and the financial refresh item. Helpers store
 * suppliers with an address, then run a search in a fresh activity and drain its tasks. The `pick`
 * helper drives the row menu and any follow-up choice dialog, reading the intent each step
 * started. The refresh test needs the test API and a signed-up account before it uses the menu.
 */
package br.com.elnelor

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.*
import br.com.elnelor.models.*
import br.com.elnelor.repositories.*
import br.com.elnelor.web.ResourcesRest
import br.com.mobilemind.veloster.tools.VelosterRepository.getDynamicFinder
import br.com.mobilemind.veloster.tools.VelosterRepository.getVeloster
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FornecedoresActivityTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    /**
     * The Endereco is persisted before the Fornecedor that points at it, and every supplier made
     * here gets the same codigo and cadastro number.
     */
    private fun fornecedor(nome: String, telefone: String): Fornecedor {
        val endereco = Endereco("RS", "Garibaldi", "Centro", "Rua A", "10")
        getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java).persist(endereco)
        return Fornecedor(nome, telefone, endereco, numeroCadastro = "RS-051877", codigo = "1047")
            .also { getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java).persist(it) }
    }

    /**
     * Builds a new activity for each call, so each search starts from an empty list, and it drains
     * queued tasks so the result is already in the adapter.
     */
    private fun search(text: String) = Robolectric.buildActivity(FornecedoresActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.txtProcura).setText(text)
        onFind(findViewById(R.id.txtProcura))
        AppTestSupport.runTasks()
    }

    /** Taps the first row if [a] is given, picks [option] of the latest menu; returns what [a] started. */
    private fun pick(option: Int, a: FornecedoresActivity? = null): Intent? {
        a?.findViewById<ListView>(R.id.listFornecedores)?.performItemClick(null, 0, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        return a?.let { shadowOf(it).nextStartedActivity }
    }

    @Test
    fun storedFornecedorIsFoundByPartOfItsNameWithPhonesAddressAndCadastro() {
        // Two numbers separated by a comma; the row shows them one per line.
        val stored = fornecedor("Cantina Familiar Peruzzo", "54 99812-4410,32221234")
        fornecedor("Valdir Bortolini", "32221234")

        // Mixed case and two word fragments must still match only the Peruzzo supplier and not
        // Bortolini.
        val a = search("FAMILIAR per")

        assertEquals(listOf(stored.id), a.adapter!!.items.map { it.id })
        val row = a.adapter!!.getView(0, null, a.findViewById(R.id.listFornecedores))
        // The row joins codigo and name with " - ", and writes the address as rua, número, bairro,
        // cidade - estado.
        assertEquals(listOf("1047 - Cantina Familiar Peruzzo", "54 99812-4410\n32221234", "Rua A, 10, Centro, Garibaldi - RS", "Nº Cad. Vitícola: RS-051877"),
            listOf(R.id.txtNomeFornecedor, R.id.txtTelefoneFornecedor, R.id.txtEnderecoFornecedor, R.id.txtCadViticola).map { row.findViewById<TextView>(it).text.toString() })
        a.findViewById<EditText>(R.id.txtProcura).setText("valdir")
        a.onFind(a.findViewById(R.id.txtProcura))
        AppTestSupport.runBackgroundOnly()
        assertEquals(listOf(stored.id), a.adapter!!.items.map { it.id }) // the shown rows change only when the search delivers
        AppTestSupport.runTasks()
        assertEquals("Valdir Bortolini", a.adapter!!.items.single().nome)
    }

    @Test
    fun ligarDialsShortNumbersWithPrefixAndOffersAChoiceOfSeveral() {
        // The trailing comma leaves a single number, so "ligar" dials at once without a choice
        // dialog.
        fornecedor("Neusa", "32221234,")
        fornecedor("Cantina", "5499812441,32221234")
        val dial = pick(0, search("neusa"))!!
        // The eight-digit number is dialled with the "+5554" prefix added in front.
        assertEquals(Intent.ACTION_DIAL to "tel:+555432221234", dial.action to dial.data.toString())

        val a = search("cantina")
        // For each index, opens the menu, picks "ligar", then chooses number `it` from the second
        // dialog; the ten-digit number is dialled as given and the short one gets the prefix.
        val dialed = (0..1).map { pick(0, a); pick(it); shadowOf(a).nextStartedActivity.data.toString() }
        assertEquals(listOf("tel:5499812441", "tel:+555432221234"), dialed)
        // With a phone, "ligar" takes option 0, so Agendamentos is option 1.
        assertEquals(AgendamentosFornecedorActivity::class.java.name, pick(1, a)!!.component!!.className)
    }

    @Test
    fun withoutPhoneTheMenuHasNoLigarAndOpensTheOtherScreens() {
        // A value that begins with a comma counts as no phone here: the row shows nothing and the
        // menu starts with the screens.
        val id = fornecedor("Cantina", ",32221234").id
        val a = search("cantina")
        assertEquals("", a.adapter!!.getView(0, null, null).findViewById<TextView>(R.id.txtTelefoneFornecedor).text.toString())
        val screens = (0..2).map { pick(it, a)!! }
        assertEquals(listOf(AgendamentosFornecedorActivity::class.java, PrevisaoFornecedorActivity::class.java,
            FinanceiroFornecedorActivity::class.java).map { it.name }, screens.map { it.component!!.className })
        // The first two screens get the local "id" as a long extra, while the finance screen is
        // given the supplier's codigo string instead.
        assertEquals(listOf(id, id), screens.take(2).map { it.getLongExtra("id", 0) })
        assertEquals("1047", screens[2].getStringExtra("codigo"))
    }

    @Test
    fun menuRefreshDownloadsComprasPagamentosAndAdiantamentosNow() {
        // Runs setup again with the API enabled, on top of the plain setup from @Before.
        AppTestSupport.setUp(withApi = true)
        val a = Robolectric.buildActivity(FornecedoresActivity::class.java).setup().get()
        ResourcesRest(a).signUp("joao", "uva2026")

        shadowOf(a).clickMenuItem(R.id.menuFinanceiroRefresh)
        AppTestSupport.runTasks()

        assertEquals("A atualização foi realizada com sucesso!", AppTestSupport.latestDialogMessage())
        // Row counts the test API returns for compras, pagamentos and adiantamentos.
        assertEquals(listOf(5, 4, 3), listOf(Compra::class.java, Pagamento::class.java, Adiantamento::class.java).map { getVeloster(it).list().size })

        // a refresh that fails keeps what the last one brought
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("token", "expirado").commit()
        shadowOf(a).clickMenuItem(R.id.menuFinanceiroRefresh)
        AppTestSupport.runTasks()
        assertTrue(AppTestSupport.latestDialogMessage()!!.contains("401"))
        assertEquals(5, getVeloster(Compra::class.java).list().size)
    }
}
