package com.briberia.adapters.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

public class SourceUriGeneratorTest {
    static final String CARD = "miranda.monako.daq://local/data/master/2/card";

    /** G16: input numbers count 16 embedded or 64 discrete inputs a card, in card order, both ways. */
    @Test
    public void inputNumbersMapToSourceUrisAndBack() throws Exception {
        // The input cards of conf/equipment.properties: hard slots 1 and 2, logical 2 and 3.
        SourceUriGenerator.setSlots(Map.of(1, new InputCard(2, 1, 0), 2, new InputCard(3, 2, 1)));
        assertEquals(CARD + "/av4/ea4", SourceUriGenerator.getURI("20", "2", "2", true));
        assertEquals(CARD + "/av1/ea1", SourceUriGenerator.getURI("17", "1", "1", true));
        assertEquals(CARD + "/au6", SourceUriGenerator.getURI("70", null, null, false));
        assertEquals(20, SourceUriGenerator.inputNumberGenerator(2, 3, 0, true));
        assertEquals(70, SourceUriGenerator.inputNumberGenerator(2, 0, 5, false));
        try {
            SourceUriGenerator.getURI("33", "1", "1", true);
            fail("no third input card");
        } catch (GatewayException e) {
            // expected
        }
        try {
            SourceUriGenerator.getURI("0", "1", "1", true);
            fail("input numbers start at 1");
        } catch (GatewayException e) {
            // expected
        }
    }
}
