/*
 * Unit tests of NumberMask's formatting and of Endereco.toString. The Enclosed runner runs each
 * nested class with its own runner: Numbers under Robolectric and Plain under plain JUnit.
 */
package br.com.elnelor

import br.com.elnelor.models.Endereco
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FinanceiroFornecedor's totals and saldo are checked on its screen. */
@RunWith(Enclosed::class)
class RulesTest {

    /** quantidade calls android.util.Log */
    @RunWith(RobolectricTestRunner::class)
    class Numbers {
        @Test
        fun dinheiroAndQuantidadeKeepTheSignBetweenMinusOneAndZero() {
            // Values between -1 and 0 have an integer part of zero, and -0,50 checks that the sign
            // is kept there. A prefix goes before the sign and a suffix after the number.
            assertEquals("-1,50", NumberMask.dinheiro(-1.5))
            assertEquals("R$ -0,50", NumberMask.dinheiro(-0.5, "R$ "))
            assertEquals("1.500,50 kg", NumberMask.quantidade(1500.5, " kg"))
            assertEquals("-2.000,25", NumberMask.quantidade(-2000.25))
            assertEquals("-0,50", NumberMask.quantidade(-0.5))
        }
    }

    class Plain {
        @Test
        fun masksPlaceDigitsInTheirSlots() {
            val nm = NumberMask
            // apply keeps only the input's digits and places them into the 9 slots, so 12.345-678
            // loses its dot.
            assertEquals("12345-678", nm.apply("12.345-678", "99999-999"))
            // applyReverse fills ? slots from the right, and a separator shows only with a digit
            // to its left. 55 fills two slots with no dot, and 150000 gives 00 cents, 500, then 1.
            assertEquals("55", nm.applyReverse(55, "???.???.???"))
            assertEquals("1.500,00", nm.applyReverse(150000, "???.???,??"))
            // telefone picks a mask by digit count: 8 without area code, 10 with it, and 11 with
            // the extra 9 after the code. Formatting in the input is ignored, and 5 digits give
            // null.
            assertEquals("9999-8888", nm.telefone("99998888"))
            assertEquals("(54) 3333-4444", nm.telefone("5433334444"))
            assertEquals("(54) 9 9999-8888", nm.telefone("(54) 99999-8888"))
            assertNull(nm.telefone("12345"))
            assertEquals("95700-000", nm.cep("95700000"))
            // documento picks a mask for 11 or 14 digits and gives null for a length such as 3.
            assertEquals("123.456.789-01", nm.documento("12345678901"))
            assertEquals("12.345.678/0001-95", nm.documento("12345678000195"))
            assertNull(nm.documento("123"))
        }

        @Test
        fun enderecoLeavesOutABlankObservacao() {
            // An observacao of only spaces is left out; once set, it goes right after the number
            // and before Centro.
            val e = Endereco("RS", "Pelotas", "Centro", "Rua A", "10", "  ")
            assertEquals("Rua A, 10, Centro, Pelotas - RS", e.toString())
            e.observacao = "Casa 2"
            assertEquals("Rua A, 10, Casa 2, Centro, Pelotas - RS", e.toString())
        }
    }
}
