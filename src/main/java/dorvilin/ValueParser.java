package dorvilin;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public abstract class ValueParser {

    /**
     * Prüft, ob ein String leer ist.
     *
     * @param value String der geprüft werden soll.
     * @return {@code true}, wenn value null oder leer ist.
     */
    public static boolean isBlank(String value) {
        // Only null and "" count as blank. Whitespace such as " " is not blank.
        return value == null || value.isEmpty();
    }

    /**
     * Parst die Dezimalzahl aus einem String.
     * Komma wird als Punkt interpretiert.
     *
     * @param value String aus dem die Dezimalzahl geparst werden soll.
     * @return die geparste Zahl
     * @throws NumberFormatException Zahl konnte nicht aus String extrahiert werden
     */
    public static double parseDecimal(String value) {
        // Every comma becomes a dot, so "12,5" gives 12.5. A null value throws.
        return Double.parseDouble(value.replaceAll(",", "."));
    }

    /**
     * Parst ein Datum aus einem String.
     *
     * @param value String in ISO-Format des Datums, z.B. "2001-01-01".
     * @return ein Date-Objekt, welches das geparste Datum enthält.
     * @throws RuntimeException Datum konnte nicht geparst werden.
     */
    public static Date parseDate(String value) {
        // Accepts only ISO dates like "2001-01-01". The result is midnight in the host's default
        // time zone, so the instant depends on where this runs.
        return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
