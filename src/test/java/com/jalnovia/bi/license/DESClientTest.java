/*
 * Checks how DESClient.decrypt fails on hex input of the wrong length.
 */
package com.jalnovia.bi.license;

import javax.crypto.IllegalBlockSizeException;

import org.junit.Test;

public class DESClientTest {

    @Test(expected = IllegalArgumentException.class)
    public void decryptRejectsOddLengthHex() throws Exception {
        DESClient.decrypt("ABC");
    }

    @Test(expected = IllegalBlockSizeException.class)
    public void decryptRejectsPartialBlock() throws Exception {
        // Ten digits give 5 bytes, which is less than one 8-byte DES block.
        DESClient.decrypt("0011223344");
    }
}
