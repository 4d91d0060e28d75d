/*
 * Checks LocationHandler's bearing and distance on two equator points one degree of longitude
 * apart.
 */
package de.tortavex.trafficos.predict;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationHandlerTest {

    @Test
    public void bearingsRunClockwiseFromNorth() {
        assertEquals(90, LocationHandler.getBearing(0, 0, 0, 1), 1e-9);
        assertEquals(270, LocationHandler.getBearing(0, 1, 0, 0), 1e-9);
    }

    @Test
    public void distancesAreGreatCircleKilometres() {
        // One degree of arc on a radius of 6371 km is 111.195 km.
        assertEquals(111.195, LocationHandler.getDistance(0, 0, 0, 1), 0.001);
    }
}
