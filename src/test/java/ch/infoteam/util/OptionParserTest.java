package ch.infoteam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionParserTest {

    @Test
    void parsesOptionsValuesAndArguments() {
        OptionParser parser = new OptionParser(new String[]{"-port", "4711", "-verbose", "-name", "unit", "first", "12", "x3"}, '-');

        assertEquals("4711", parser.getOption("port", "none"));
        assertEquals(4711, parser.getOption("port", 0));
        // "-verbose" is followed by another option, so it is defined with an empty value.
        assertTrue(parser.isDefined("verbose"));
        assertEquals("", parser.getOption("verbose", "none"));
        assertEquals("unit", parser.getOption("name", "none"));
        assertEquals(3, parser.getArgumentNumber());
        assertEquals("first", parser.getArgument(0));
        assertEquals(12, parser.getInteger(1));
    }

    @Test
    void missingOrMalformedValuesFallBackToDefaults() {
        OptionParser parser = new OptionParser(new String[]{"-name", "unit", "x3"}, '-');

        assertFalse(parser.isDefined("port"));
        assertEquals("none", parser.getOption("port", "none"));
        assertEquals(7, parser.getOption("port", 7));
        assertEquals(7, parser.getOption("name", 7));
        assertEquals(-1, parser.getInteger(0));
        assertEquals(-1, parser.getInteger(5));
        assertNull(parser.getArgument(5));
    }

    @Test
    void aLoneQuoteAtTheEndIsAnEmptyValue() {
        OptionParser parser = new OptionParser(new String[]{"-name", "\""}, '-');

        assertEquals("", parser.getOption("name", "none"));
    }
}
