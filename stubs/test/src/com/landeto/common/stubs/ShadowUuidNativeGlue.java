package com.landeto.common.stubs;

import com.landeto.common.native_.NativeGlue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Stand-in for the common library's native "uuid"/"native-lib" libraries (behind its NativeGlue),
 * which no registry serves. A Robolectric shadow: it skips loading the libraries and makes the
 * version 1 (time-based) UUID in Java: the time in 100 ns steps since 1582-10-15, a random clock
 * sequence and a random node with the multicast bit set, as RFC 4122 allows without a MAC address.
 */
@Implements(NativeGlue.class)
public class ShadowUuidNativeGlue {

    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastTime;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected String getTimeBasedUUID() {
        long time;
        synchronized (ShadowUuidNativeGlue.class) {
            time = Math.max(System.currentTimeMillis() * 10000 + GREGORIAN_OFFSET, lastTime + 1);
            lastTime = time;
        }
        long msb = (time << 32) | ((time >>> 16) & 0xFFFF0000L) | 0x1000L | ((time >>> 48) & 0x0FFFL);
        long lsb = ((0x8000L | RANDOM.nextInt(0x4000)) << 48) | 0x010000000000L | (RANDOM.nextLong() & 0xFFFFFFFFFFFFL);
        return new UUID(msb, lsb).toString();
    }
}
