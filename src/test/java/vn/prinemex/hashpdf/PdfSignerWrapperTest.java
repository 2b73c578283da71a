/*
 * Drives PdfSignerWrapper through the full hash-signing round trip using the SignPdfExample
 * helpers. createDTBS returns a Base64 hash, a signing context and an estimated increment size.
 * The hash is signed outside the wrapper, and finalizeSignature uses all three to build the bytes
 * appended to the PDF, which verifyPdfSignature then checks. The tests also cover failure paths
 * and platform folder detection. Each test writes its files into its own temporary folder.
 */
package vn.prinemex.hashpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vn.prinemex.hashpdf.SignPdfExample.demoSigner;
import static vn.prinemex.hashpdf.SignPdfExample.params;
import static vn.prinemex.hashpdf.SignPdfExample.request;
import static vn.prinemex.hashpdf.SignPdfExample.sign;
import static vn.prinemex.hashpdf.SignPdfExample.signPdf;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignerWrapperTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so no wrapper state carries
     * over between tests.
     */
    private final PdfSignerWrapper wrapper = new PdfSignerWrapper();

    @TempDir
    Path dir;

    private Path pdf() throws Exception {
        // PDFs hold NUL bytes, which the signature search must pass over
        return Files.write(dir.resolve("in.pdf"), "%PDF-1.4\n%\0\0\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void createDTBSAnswersTheBase64Sha256OfThePdf() throws Exception {
        Path pdf = pdf();
        PdfSignerWrapper.CreateDTBSResult dtbs = wrapper.createDTBS(params(pdf, demoSigner()));
        // The hash covers every byte of the unsigned input file, NUL bytes included.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pdf));
        assertEquals(Base64.getEncoder().encodeToString(digest), dtbs.hashBase64);
    }

    @Test
    void finalizeSignatureReturnsTheIncrementTrimmedToTheBytesWritten() throws Exception {
        KeyStore signer = demoSigner();
        PdfSignerWrapper.CreateDTBSResult dtbs = wrapper.createDTBS(params(pdf(), signer));
        // The signature goes back together with the same signCtx and size budget from that
        // createDTBS call.
        byte[] increment = wrapper.finalizeSignature(dtbs.signCtx, sign(signer, dtbs.hashBase64), dtbs.estimatedIncSize);
        // The increment must come out strictly shorter than the estimate, because the estimate is
        // only an upper bound.
        assertTrue(increment.length < dtbs.estimatedIncSize);
        assertTrue(new String(increment, StandardCharsets.US_ASCII).endsWith("\n%%EOF\n"));
    }

    @Test
    void verifyPdfSignatureSaysTheSignedPdfIsValidAndTrusted() throws Exception {
        Path signed = signPdf(wrapper, pdf(), dir.resolve("out.pdf"));
        assertTrue(wrapper.verifyPdfSignature(request(signed)).startsWith("{\"valid\":true,\"trusted\":true,"));
    }

    @Test
    void createDTBSThrowsWithTheErrorCodeWhenThePdfIsMissing() throws Exception {
        // The path only has to be absent; params still builds a well-formed request with the demo
        // certificate.
        String params = params(dir.resolve("missing.pdf"), demoSigner());
        Exception e = assertThrows(Exception.class, () -> wrapper.createDTBS(params));
        assertEquals("CreateDTBS failed with error code: 2", e.getMessage());
    }

    @Test
    void finalizeSignatureThrowsWhenTheIncrementDoesNotFit() throws Exception {
        PdfSignerWrapper.CreateDTBSResult dtbs = wrapper.createDTBS(params(pdf(), demoSigner()));
        // A 100-byte budget is too small for any increment, so the call fails even with an
        // all-zero 72-byte signature.
        assertThrows(Exception.class, () -> wrapper.finalizeSignature(dtbs.signCtx, new byte[72], 100));
    }

    @Test
    void verifyPdfSignatureSaysAPdfChangedBeforeTheSignatureIsNotValid() throws Exception {
        Path signed = signPdf(wrapper, pdf(), dir.resolve("out.pdf"));
        byte[] bytes = Files.readAllBytes(signed);
        // Bytes 0 to 8 hold the header line, so byte 10 is the first NUL of the comment line. It
        // becomes 0x01, inside the signed original content.
        bytes[10] ^= 1;
        Files.write(signed, bytes);
        assertTrue(wrapper.verifyPdfSignature(request(signed)).startsWith("{\"valid\":false,"));
    }

    @Test
    void verifyPdfSignatureGivesNullWithoutPdfPath() {
        assertNull(wrapper.verifyPdfSignature("{}"));
    }

    @Test
    void windowsOnArmGetsTheArmLibraries() throws Exception {
        // The method is invoked with a null target below, so it must be static.
        Method detect = PdfSignerWrapper.class.getDeclaredMethod("detectPlatformFolder");
        detect.setAccessible(true);
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "aarch64");
        try {
            assertEquals("win-arm64", detect.invoke(null));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
