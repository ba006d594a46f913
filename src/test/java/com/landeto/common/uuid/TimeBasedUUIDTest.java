/*
 * Checks that TimeBasedUUID's string parses as a version 1 UUID with the RFC 4122 variant, whose
 * value is 2. It also checks that a second one made later carries a larger timestamp, so creation
 * order shows in the timestamps. UUID.timestamp() only works on version 1 UUIDs, which is why the
 * version is asserted first.
 */
package com.landeto.common.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeBasedUUIDTest {

    @Test
    public void givesTimeBasedUuidsInTheOrderTheyWereMade() {
        UUID first = UUID.fromString(new TimeBasedUUID().toString());
        UUID second = UUID.fromString(new TimeBasedUUID().toString());
        assertEquals(1, first.version());
        assertEquals(2, first.variant());
        assertTrue(second.timestamp() > first.timestamp());
    }
}
