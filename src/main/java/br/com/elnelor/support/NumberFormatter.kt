/*
 * Inserts commas between groups of three digits before any decimal point in an EditText as its
 * text changes. Writing the result back with setText fires afterTextChanged again, so
 * userModification alternates: one pass reformats, and the nested pass only moves the cursor to
 * the end and re-arms the flag.
 */
package br.com.elnelor.support

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class NumberFormatter : TextWatcher {

    var editText: EditText
    
    var text = ""

    var userModification = false

    constructor(editText: EditText) {
        userModification = true
        this.editText = editText
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (userModification) {
            var str = s.toString().replace(",", "")
            // Walk from the end of the integer part in steps of three, inserting a comma after each
            // group position
            val end = str.indexOf('.').takeIf { it >= 0 } ?: str.length
            // For "1234567", end is 7 and i runs 6 (skipped), 3, 0, giving "1234,567" then
            // "1,234,567"; going right to left keeps the lower indices valid.
            for (i in end - 1 downTo 0 step 3) {
                if (i >= 0 && i != end - 1) {
                    text = ""
                    if (str.get(i) != '.') {
                        for (j in 0 until str.length) {
                            if (j == i + 1) {
                                text += ","
                            }
                            text += str[j]
                        }
                        str = text
                    }
                }
            }
            text = str
            userModification = false
            if (s != null) {
                editText.setText(str)
            }
        } else {
            editText.setSelection(text.length)
            userModification = true
        }
    }
}
