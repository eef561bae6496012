package de.belmevan.pulsschlag.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

public class SeoUtils {

    private static final String TAG = SeoUtils.class.getSimpleName();

    /**
     * Builds a lowercase, hyphen-separated slug. For example "Café & Bar" becomes "Cafe und Bar",
     * then "cafe-und-bar". Null or empty input returns "". Input made only of removed characters
     * also returns "".
     */
    public static String slugify(String s) {

        String slug = "";

        // null is not normalisiert
        if (s != null && s.length() != 0) {

            // Umlaute etc. loeschen
            slug = normalizeIsoLatin(s);

            // "Leerzeichen" gegen "Minus" tauschen
            slug = slug.replace(" ", "-").toLowerCase(Locale.ROOT);

            try {
                // After normalizeIsoLatin and the hyphen swap, only letters, digits, '_' and '-'
                // remain, so encoding leaves the slug unchanged.
                slug = URLEncoder.encode(slug, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG, "Unsupportet Encoding", uee);
            }
        }

        return slug;
    }

    private static String normalize(String input){
        String retVal = "";
        if(input != null && input.length() != 0){
            retVal = Normalizer.normalize(input, Normalizer.Form.NFD);
            retVal = retVal.trim().replaceAll("[^A-Za-z0-9_-]", "");
        }
        return retVal;
    }
    
    /**
     * Transliterates Latin-1 letters and the OE ligatures to ASCII, often to two letters, e.g. 'ä'
     * to "ae", 'ß' to "ss", 'þ' to "th". Any character not listed passes through unchanged and is
     * then dropped by the final filter unless it is a letter, digit, '_' or space.
     */
    private static String normalizeIsoLatin(String input) {
        StringBuffer output = new StringBuffer();

        for (int i = 0; i < input.length(); i++) {

            switch (input.charAt(i)) {
            // Both '&' and '+' become the word "und". No spaces are added, so "A&B" gives "AundB".
            case '&':
            case '+':
                output.append("und");
                break;

            case '\u00E0': // # LATIN SMALL LETTER A WITH GRAVE
            case '\u00E1': // # LATIN SMALL LETTER A WITH ACUTE
            case '\u00E2': // # LATIN SMALL LETTER A WITH CIRCUMFLEX
            case '\u00E3': // # LATIN SMALL LETTER A WITH TILDE
            case '\u00E5': // # LATIN SMALL LETTER A WITH RING ABOVE
                output.append("a");
                break;

            case '\u00E4': // # LATIN SMALL LETTER A WITH DIAERESIS
            case '\u00E6': // # LATIN SMALL LETTER AE
                output.append("ae");
                break;

            case '\u00E7': // # LATIN SMALL LETTER C WITH CEDILLA
                output.append("c");
                break;

            case '\u00E8': // # LATIN SMALL LETTER E WITH GRAVE
            case '\u00E9': // # LATIN SMALL LETTER E WITH ACUTE
            case '\u00EA': // # LATIN SMALL LETTER E WITH CIRCUMFLEX
            case '\u00EB': // # LATIN SMALL LETTER E WITH DIAERESIS
                output.append("e");
                break;

            case '\u00EC': // # LATIN SMALL LETTER I WITH GRAVE
            case '\u00ED': // # LATIN SMALL LETTER I WITH ACUTE
            case '\u00EE': // # LATIN SMALL LETTER I WITH CIRCUMFLEX
            case '\u00EF': // # LATIN SMALL LETTER I WITH DIAERESIS
                output.append("i");
                break;

            case '\u00F0': // # LATIN SMALL LETTER ETH
                output.append("d");
                break;

            case '\u00F1': // # LATIN SMALL LETTER N WITH TILDE
                output.append("n");
                break;

            case '\u00F2': // # LATIN SMALL LETTER O WITH GRAVE
            case '\u00F3': // # LATIN SMALL LETTER O WITH ACUTE
            case '\u00F4': // # LATIN SMALL LETTER O WITH CIRCUMFLEX
            case '\u00F5': // # LATIN SMALL LETTER O WITH TILDE
            case '\u00F8': // # LATIN SMALL LETTER O WITH STROKE
                output.append("o");
                break;

            case '\u00F6': // # LATIN SMALL LETTER O WITH DIAERESIS
            case '\u0153': // # LATIN SMALL LIGATURE OE
                output.append("oe");
                break;

            case '\u00F9': // # LATIN SMALL LETTER U WITH GRAVE
            case '\u00FA': // # LATIN SMALL LETTER U WITH ACUTE
            case '\u00FB': // # LATIN SMALL LETTER U WITH CIRCUMFLEX
                output.append("u");
                break;

            case '\u00FC': // # LATIN SMALL LETTER U WITH DIAERESIS
                output.append("ue");
                break;

            case '\u00FD': // # LATIN SMALL LETTER Y WITH ACUTE
            case '\u00FF': // # LATIN SMALL LETTER Y WITH DIAERESIS
                output.append("y");
                break;

            case '\u00FE': // # LATIN SMALL LETTER THORN
                output.append("th");
                break;

            case '\u00DF': // # LATIN SMALL LETTER SHARP S
                output.append("ss");
                break;

            case '\u00C0': // # LATIN CAPITAL LETTER A WITH GRAVE
            case '\u00C1': // # LATIN CAPITAL LETTER A WITH ACUTE
            case '\u00C2': // # LATIN CAPITAL LETTER A WITH CIRCUMFLEX
            case '\u00C3': // # LATIN CAPITAL LETTER A WITH TILDE
            case '\u00C5': // # LATIN CAPITAL LETTER A WITH RING ABOVE
                output.append("A");
                break;

            case '\u00C4': // # LATIN CAPITAL LETTER A WITH DIAERESIS
            case '\u00C6': // # LATIN CAPITAL LETTER AE
                output.append("AE");
                break;

            case '\u00C7': // # LATIN CAPITAL LETTER C WITH CEDILLA
                output.append("C");
                break;

            case '\u00C8': // # LATIN CAPITAL LETTER E WITH GRAVE
            case '\u00C9': // # LATIN CAPITAL LETTER E WITH ACUTE
            case '\u00CA': // # LATIN CAPITAL LETTER E WITH CIRCUMFLEX
            case '\u00CB': // # LATIN CAPITAL LETTER E WITH DIAERESIS
                output.append("E");
                break;

            case '\u00CC': // # LATIN CAPITAL LETTER I WITH GRAVE
            case '\u00CD': // # LATIN CAPITAL LETTER I WITH ACUTE
            case '\u00CE': // # LATIN CAPITAL LETTER I WITH CIRCUMFLEX
            case '\u00CF': // # LATIN CAPITAL LETTER I WITH DIAERESIS
                output.append("I");
                break;

            case '\u00D0': // # LATIN CAPITAL LETTER ETH
                output.append("D");
                break;

            case '\u00D1': // # LATIN CAPITAL LETTER N WITH TILDE
                output.append("N");
                break;

            case '\u00D2': // # LATIN CAPITAL LETTER O WITH GRAVE
            case '\u00D3': // # LATIN CAPITAL LETTER O WITH ACUTE
            case '\u00D4': // # LATIN CAPITAL LETTER O WITH CIRCUMFLEX
            case '\u00D5': // # LATIN CAPITAL LETTER O WITH TILDE
            case '\u00D8': // # LATIN CAPITAL LETTER O WITH STROKE
                output.append("O");
                break;

            case '\u00D6': // # LATIN CAPITAL LETTER O WITH DIAERESIS
            case '\u0152': // # LATIN CAPITAL LIGATURE OE
                output.append("OE");
                break;

            case '\u00D9': // # LATIN CAPITAL LETTER U WITH GRAVE
            case '\u00DA': // # LATIN CAPITAL LETTER U WITH ACUTE
            case '\u00DB': // # LATIN CAPITAL LETTER U WITH CIRCUMFLEX
                output.append("U");
                break;

            case '\u00DC': // # LATIN CAPITAL LETTER U WITH DIAERESIS
                output.append("UE");
                break;

            case '\u00DD': // # LATIN CAPITAL LETTER Y WITH ACUTE
            case '\u0178': // # LATIN CAPITAL LETTER Y WITH DIAERESIS
                output.append("Y");
                break;

            case '\u00DE': // # LATIN CAPITAL LETTER THORN
                output.append("TH");
                break;

            default:
                output.append(input.charAt(i));
                break;
            }
        }

        // replace any other special character
        return output.toString().trim().replaceAll("[^A-Za-z0-9_ ]", "");
    }

}
