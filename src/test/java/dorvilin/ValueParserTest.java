/*
 * Pins the ValueParser conversions that the builder tests depend on: blank detection, decimal
 * parsing and ISO date parsing.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Tests von {@link ValueParser}.
 */
class ValueParserTest {

    @Test
    void blankDecimalAndDate() {
        assertTrue(ValueParser.isBlank(null));
        assertTrue(ValueParser.isBlank(""));
        // Only null and the empty string count as blank. Decimals accept either a comma or a
        // point, and dates must be in yyyy-MM-dd form.
        assertFalse(ValueParser.isBlank(" "));
        assertEquals(1234.5, ValueParser.parseDecimal("1234,5"));
        assertEquals(0.19, ValueParser.parseDecimal("0.19"));
        assertEquals(Date.from(LocalDate.of(2001, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()),
                ValueParser.parseDate("2001-01-01"));
        assertThrows(RuntimeException.class, () -> ValueParser.parseDate("01.01.2001"));
    }
}
