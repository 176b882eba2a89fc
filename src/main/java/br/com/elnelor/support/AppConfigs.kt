package br.com.elnelor.support

class AppConfigs {
    companion object {
        /**
         * Fixed at build time; the system property elnelor.api.url points API_URL at another server.
         */
        val DEBUG = false
        val API_URL: String get() = System.getProperty("elnelor.api.url", "https://app.example/api")
    }
}
