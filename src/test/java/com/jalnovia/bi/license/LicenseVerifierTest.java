/*
 * Runs LicenseVerifier on small license files written into a JUnit temporary folder. Results come
 * back as strings: "0" for a missing path or a directory, and "-1" for a file whose content fails.
 * Each failure should leave lice-error.log in the license file's own directory. The no-argument
 * verifyProp is checked against a file placed beside the class's code location.
 */
package com.jalnovia.bi.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseVerifierTest {

    /** 16 hex digits (one block) that are no ciphertext of the built-in key. */
    private static final String FORGED = "encrypt=0123456789ABCDEF";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private String errorLog(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "lice-error.log").toPath()), "UTF-8");
    }

    @Test
    public void commandLinePrintsZeroForMissingFile() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Capture stdout, and restore it in the finally block even if main throws.
        System.setOut(new PrintStream(captured));
        try {
            LicenseVerifier.main(new String[] {new File(folder.getRoot(), "missing").getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("0", captured.toString().trim());
    }

    @Test
    public void verifyPropRefusesForgedEncryptValue() throws Exception {
        // Sixteen hex digits pass the length checks that DESClientTest covers, so the logged
        // failure must come from the cipher itself.
        File lice = write(folder.newFile("lice"), "start_time=2020-01-01\n" + FORGED + "\n");
        assertEquals("-1", new LicenseVerifier().verifyProp(lice.getPath()));
        assertTrue(errorLog(folder.getRoot()).contains("javax.crypto."));
    }

    @Test
    public void verifyPropWithoutPathReadsLiceBesideCodeLocation() throws Exception {
        // This is the directory that holds the compiled classes or jar, where the no-argument form
        // looks for lice.
        File base = new File(LicenseVerifier.class.getProtectionDomain().getCodeSource()
            .getLocation().toURI()).getParentFile();
        File lice = write(new File(base, "lice"), "start_time=2020-01-01\n" + FORGED + "\n");
        File log = new File(base, "lice-error.log");
        try {
            assertEquals("-1", new LicenseVerifier().verifyProp());
            assertTrue(log.exists());
        } finally {
            lice.delete();
            log.delete();
        }
    }

    @Test
    public void readingRules() throws Exception {
        // The second line lacks the = separator and must be logged exactly as written.
        File lice = write(folder.newFile("lice"), "start_time=2020-01-01\nno separator\n");
        assertEquals("-1", new LicenseVerifier().verifyProp(lice.getPath()));
        assertTrue(errorLog(folder.getRoot()).contains("exception during read line:\"no separator\""));
        assertEquals("0", new LicenseVerifier().verifyProp(folder.getRoot().getPath()));
    }
}
