package br.com.elnelor.support

class AppConfigs {
    companion object {
        /**
         * Fixed at build time; nothing here changes these values at runtime.
         */
        val DEBUG = false
        val API_URL = "https://app.example/api"
    }
}
