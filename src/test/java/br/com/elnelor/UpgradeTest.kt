/*
 * Robolectric tests that starting HomeActivity runs a one-time upgrade on the stored Previsoes.
 * setUp stores one Previsao with removido and syncOk both set. The first test expects both cleared
 * and 1.14 stored under the versao_ultima_atualizacao preference. The second expects a later start
 * to leave a re-set syncOk alone.
 */
package br.com.elnelor

import android.preference.PreferenceManager
import br.com.elnelor.models.Previsao
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.mobilemind.veloster.tools.VelosterRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /**
     * These custom getters run on every access, so the finder, preferences and key are fetched
     * after AppTestSupport.setUp() rather than when the test object is built.
     */
    private val previsoes get() = VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
    private val pref get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val key get() = RuntimeEnvironment.getApplication().getString(R.string.versao_ultima_atualizacao)

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        previsoes.persist(Previsao(kgPrevisto = 1200.0).apply { removido = true; syncOk = true })
    }

    @Test
    fun homeUpgradeMarksPrevisoesNotRemovedAndUnsynced() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val previsao = previsoes.list().single()
        assertEquals(listOf(false, false), listOf(previsao.removido, previsao.syncOk))
        // 0f is only the default for a missing key, so this passes only if 1.14 was written.
        assertEquals(1.14f, pref.getFloat(key, 0f))
    }

    @Test
    fun upgradeRunsOnce() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // syncOk is set again and merged after the first start. If the second start ran the
        // upgrade again, it would be cleared and the last assertion would fail.
        val previsao = previsoes.list().single().apply { syncOk = true }
        previsoes.merge(previsao)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(previsoes.list().single().syncOk)
    }
}
