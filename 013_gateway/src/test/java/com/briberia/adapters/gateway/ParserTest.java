/*
 * Tests the two steps of Parser through one shared instance: normalizeElement and escapeXmlText
 * turn a raw line into a single self-closing element, and process turns such an element into a
 * command object, or null when it cannot.
 */
package com.briberia.adapters.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briberia.adapters.gateway.commands.GetKDynamicText;
import com.briberia.adapters.gateway.commands.SetKAudioOut;

import org.junit.Test;

public class ParserTest {
    final Parser parser = new Parser();

    /** G5: each form of line becomes one empty element; quoted text is escaped. */
    @Test
    public void linesBecomeOneEmptyElement() {
        // A get body keeps its attribute text and drops the get word, while set text and bare text
        // go into a cdata attribute; an empty body becomes "<x />" with a space, and an element
        // that is already empty stays as it is.
        assertEquals("<x a=\"1\"/>", parser.normalizeElement("<x>get a=\"1\"</x>"));
        assertEquals("<x cdata=\"hi\"/>", parser.normalizeElement("<x>set hi</x>"));
        assertEquals("<x cdata=\"5\"/>", parser.normalizeElement("<x>5</x>"));
        assertEquals("<x />", parser.normalizeElement("<x></x>"));
        assertEquals("<x/>", parser.normalizeElement("<x/>"));
        // A body that mixes attributes with text gives null, and so do mismatched open and close
        // tags.
        assertNull(parser.normalizeElement("<x a=\"1\">5</x>"));
        assertNull(parser.normalizeElement("<x>5</y>"));
        // Only the characters inside the quoted value are escaped: <, > and the bare & change, an
        // existing &amp; is left as it is, and the > after the closing quote is kept.
        assertEquals("<x a=\"&lt;b&gt; &amp;c &amp;\" d>e/>", parser.escapeXmlText("<x a=\"<b> &c &amp;\" d>e/>"));
    }

    /** A registered name builds its command with the mapped attributes; an unknown one after it gives none. */
    @Test
    public void onlyRegisteredNamesMakeCommands() {
        // Only the class of the built command is checked here, not the values taken from Type and
        // Input.
        Command cmd = parser.process("<setKAudioOut Type=\"EMBEDDED\" Input=\"3\"/>");
        assertTrue(cmd instanceof SetKAudioOut);
        assertTrue(parser.process("<getKDynamicText address=\"a\"/>") instanceof GetKDynamicText);
        assertNull(parser.process("<noSuchCommand/>"));
        // An element that is not self-closing gives null, even for a registered name.
        assertNull(parser.process("<getKDynamicText address=\"a\">"));
        // The unknown name is tried again after the registered ones resolved, so earlier matches
        // must not make it succeed.
        assertNull(parser.process("<noSuchCommand/>"));
    }
}
