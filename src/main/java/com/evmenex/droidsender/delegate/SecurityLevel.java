package com.evmenex.droidsender.delegate;

/**
 * GATT security level of BleGattHidService's characteristics, compared by ordinal: level 1 gives
 * plain read/write permissions, level 2 encrypted ones and level 3 encrypted with MITM protection.
 */
public enum SecurityLevel {
    SECURITY_LEVEL_1,
    SECURITY_LEVEL_2,
    SECURITY_LEVEL_3
}
