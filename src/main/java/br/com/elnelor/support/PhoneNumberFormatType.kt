/*
 * Declares two phone number format choices named after locale codes.
 */
package br.com.elnelor.support

enum class PhoneNumberFormatType {
    PT_BR,
    EN_US
}
