package com.teldedex.taxinapoli;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class LoginTest extends TaxiTestCase {

    @Test
    public void emailLoginSynchronisesAndLandsOnTheMap() {
        loginByEmail("mario.rossi@example.com", "password1");
        MapActivity map = follow(MapActivity.class);
        assertNotNull(map);
    }
}
