package br.com.elnelor

import android.util.Log
import br.com.mobilemind.api.utils.MobileMindUtil

object NumberMask {

    fun filterNumber(text: String): String {
        return text.replace("[^0-9]".toRegex(), "") // only numbers: 0-9
    }

    /**
     * Apply a mask on a number.
     * Mask number examples: 0, 1, 55, 123, 99999
     * @param text The input string, eg: 123 or 12345
     * @param pattern The pattern, each digit is a slot for a number, eg: 999.999.999-99 or 99999-999
     */
    fun apply(text: String?, pattern: String?): String? {
        if (text == null || pattern == null) {
            return null
        }
        val filteredNumber =
            filterNumber(text) // only numbers
        var outputMasked: String = ""
        var i = 0
        for (j in pattern.indices) {
            val p: Char = pattern.get(j)
            // When the digits run out, the rest of the pattern is copied as it is, and digits left
            // after the last slot are dropped. For example, "12345678" with "99999-999" gives
            // "12345-678".
            if (i >= filteredNumber.length) {
                outputMasked += p
                continue
            }
            val c: Char = filteredNumber.get(i)
            if(c.toString().matches("^[0-9]".toRegex()) == false) continue //only numbers are added to the mask algorithm
            // A non-digit pattern character is a literal and doesn't consume a digit.
            if(p.toString().matches("^[0-9]".toRegex()) == false){
                outputMasked += p
                continue
            }
            outputMasked += c
            i++
        }
        return outputMasked
    }

    /**
     * Apply a reverse mask on a number. Input is a integer, output is a string.
     * Mask number examples: 0, 1, 55, 123, 99999
     * @param number The input integer, eg: -1500000
     * @param pattern The pattern with wildcards, eg: (??) ?.????-???? or ???.???,??
     */
    fun applyReverse(number: Int, pattern: String?): String? {
        val text = number.toString()
        if (text == null || pattern == null) {
            return null
        }
        val filteredNumber =
            filterNumber(text)  // only numbers, the sign is added back at the end
        // Reversing both strings fills the slots from the right, so the last digit lands in the
        // last slot. Digits beyond the slot count are dropped from the left.
        val reversedNumber: String = filteredNumber.reversed() // reverse the number
        val reversedPattern: String = pattern.reversed() // reverse the pattern

        val slotWild: Char = '?' //any char to mask
        var outputMasked: String = ""
        var i = 0

        //loop through reversed indexes
        for (j in reversedPattern.indices) {
            val p: Char = reversedPattern.get(j)
            if (i >= reversedNumber.length) {
                if(p != slotWild) {
                    // Once the digits run out, only one separator is kept per run of literals. For
                    // 55 with "???.???.???" the output builds "55." and the later '.' is skipped.
                    if (outputMasked.endsWith(p) == false) { // avoid double, as in 1$.22.,
                        outputMasked += p
                    }
                }
                continue
            }
            val c: Char = reversedNumber.get(i)
            if(c.toString().matches("^[0-9]".toRegex()) == false) continue //only numbers are added to the mask algorithm
            if(p.toString().matches("^[0-9]".toRegex()) == false && p != slotWild){
                outputMasked += p
                continue
            }
            outputMasked += c
            i++
        }
        outputMasked = outputMasked.reversed()

        //remove first comma or dot
        if (outputMasked[0] == '.' || outputMasked[0] == ',') {
            outputMasked = outputMasked.substring(1, outputMasked.length)
        }
        //remove last comma or dot
        if (outputMasked[outputMasked.length-1] == '.' || outputMasked[outputMasked.length-1] == ',') {
            outputMasked = outputMasked.substring(0, outputMasked.length-1)
        }
        // filterNumber removed the sign, so it is added back in front.
        if (number < 0) {
            outputMasked = "-$outputMasked"
        }
        return outputMasked
    }

    fun unmask(text: String?): String? {
        text ?: return null

        return filterNumber(text)
    }

    fun documento(text: String?): String? {
        text ?: return null

        val inputFiltered = MobileMindUtil.filterNumber(text)!!

        return if (inputFiltered.length == 11) apply(
            inputFiltered,
            "999.999.999-99"
        ) else if (inputFiltered.length == 14) apply(inputFiltered, "99.999.999/9999-99") else null
    }

    fun cep(text: String?): String? {
        text ?: return null

        val inputFiltered = MobileMindUtil.filterNumber(text)!!

        return if (inputFiltered.length == 8) apply(inputFiltered, "99999-999") else null
    }

    fun telefone(text: String?): String? {
        text ?: return null

        val inputFiltered = MobileMindUtil.filterNumber(text)!!

//(9XXX-XXXX)
//DDD XXX XXXX
//(XX) XXXX-XXXX
//(XX)9 XXXXXXXX
//(XX)999.999.999

        return if (inputFiltered.length == 9) apply(inputFiltered, "999-999-999")
        else if (inputFiltered.length == 8) apply(inputFiltered, "9999-9999")
        else if (inputFiltered.length == 10) apply(inputFiltered, "(99) 9999-9999")
        else if (inputFiltered.length == 11) apply(inputFiltered, "(99) 9 9999-9999")
        else if (inputFiltered.length == 11) apply(inputFiltered, "(99) 999.999.999")
        else null
    }

    fun quantidade(valor: Double, unidadeDeMedida: String = ""): String {
        Log.i("numbermask qtd", "valor = $valor")
        var text = String.format("%.2f", valor)
        text = text.replace(",", ".") //safe for pt-br phones or devices
        Log.i("numbermask qtd", "text = $text")
        // 1500.5 gives "1.500,50" followed by the unit. The integer part must fit in an Int, or
        // toInt throws.
        // As in dinheiro, the sign of an integer part formatted as "-0" is lost by toInt, so it is
        // written here.
        val sinal = if (text.startsWith("-0.")) "-" else ""
        return "$sinal${applyReverse(text.substringBefore('.').toInt(), "???.???.???")},${text.substringAfter('.')}${unidadeDeMedida}"
    }

    fun dinheiro(
        valor: Double,
        moeda: String = ""
    ): String {
        var text = String.format("%.2f", valor)
        text = text.replace(",", ".") //safe for pt-br phones or devices

        // Between -1 and 0 the integer part can format as "-0", which toInt turns into 0 and loses
        // the sign. The minus is therefore written here, after moeda: -0.5 gives "-0,50".
        return if (text.startsWith("-0."))
            "${moeda}-${applyReverse(text.substringBefore('.').toInt(), "???.???.???")},${
                text.substringAfter(
                    '.'
                )
            }" else "${moeda}${
            applyReverse(
                text.substringBefore('.').toInt(),
                "???.???.???"
            )
        },${text.substringAfter('.')}"

    }
}
