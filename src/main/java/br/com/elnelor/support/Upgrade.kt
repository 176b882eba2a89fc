/*
 * Runs one-time data migrations when the installed version is newer than the one saved in default
 * shared preferences. atualizar parses versionName as a float and compares it with the stored
 * float. Only for "1.14" does it call atualizarVersao13, which clears removido and syncOk on every
 * Previsao, merges each one back, and then saves the current version so the migration does not
 * repeat.
 */
package br.com.elnelor.support

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.R
import br.com.elnelor.models.Previsao
import br.com.elnelor.repositories.PrevisaoRepository

class Upgrade {

    val context: Activity
    var pref: SharedPreferences
    val pInfo: PackageInfo
    var previsaoRepository : PrevisaoRepository

    @Throws(PackageManager.NameNotFoundException::class)
    constructor(context: Activity) {
        this.context = context;
        this.pref = PreferenceManager.getDefaultSharedPreferences(this.context)
        this.pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0)
        previsaoRepository = VelosterRepository.getDynamicFinder(
            PrevisaoRepository::class.java,
            Previsao::class.java
        )
    }

    fun atualizar() {
        val currentVersion = this.pInfo.versionName
        val versaoSalva = this.pref.getFloat(this.context.getString(R.string.versao_ultima_atualizacao), 0f)

        // With no saved value, the default 0f lets any positive version through; a versionName
        // that is not a plain number makes toFloat throw.
        if (currentVersion.toFloat() > versaoSalva) {
            if (currentVersion == "1.14") {
                atualizarVersao13()
            }
        }
    }

    fun atualizarVersao13() {
        val previsoes = previsaoRepository.list()

        for (previsao in previsoes) {
            previsao.removido = false
            previsao.syncOk = false

            this.previsaoRepository.merge(previsao)
        }

        val e = this.pref.edit()
        e.putFloat(this.context.getString(R.string.versao_ultima_atualizacao), this.pInfo.versionName.toFloat())
        e.commit()
    }
}
