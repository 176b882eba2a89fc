// Stand-in for the br.com.mobilemind utilities: text helpers.
package br.com.mobilemind.api.utils;

public final class MobileMindUtil {

    private MobileMindUtil() {
    }

    /** Only the digits of the text, e.g. "(53) 9999-0000" gives "5399990000"; null gives null. */
    public static String filterNumber(String text) {
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }
}
