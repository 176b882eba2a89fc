/*
 * Turns the given Compra, Pagamento and Adiantamento lists into totals. The lists are read again
 * on every call and nothing is cached, so replacing a list changes later results. An empty list
 * adds 0.0.
 */
package br.com.elnelor.models

class FinanceiroFornecedor(var compras: List<Compra>, var pagamentos: List<Pagamento>, var adiantamentos: List<Adiantamento>) {
    fun totalQuantidade(): Double {
        var total: Double = 0.0

        compras.forEach {
            total+=it.totalQuantidadeVariedade
        }

        return total
    }

    fun totalDevido(): Double {
        var total: Double = 0.0

        compras.forEach {
            total += it.totalValorVariedade
        }

        return total
    }

    fun totalPago(): Double {
        var total: Double = 0.0
        pagamentos.forEach {
            total += it.vlPgto
        }
        return total
    }

    fun totalAdiantado(): Double {
        var total: Double = 0.0
        adiantamentos.forEach {
            total += it.valorAdiantado
        }
        return total
    }

    fun somaTotalPago(): Double {
        return totalAdiantado() + totalPago()
    }

    fun saldo(): Double {
        // Owed minus paid plus advanced. For example, compras 1000.0, pagamentos 300.0 and
        // adiantamentos 200.0 give 500.0, and a negative result means more was paid than owed.
        return totalDevido() - somaTotalPago()
    }
}
