package vn.prinemex.hashpdf;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Example: signs a PDF by hash with the demo signer, as a remote signing service would, then
 * verifies the signed PDF. Run from the project folder (see README.md):
 * java -cp target/hashpdf-1.0.0.jar:&lt;jna jar&gt; src/test/java/vn/prinemex/hashpdf/SignPdfExample.java in.pdf out.pdf
 */
public class SignPdfExample {

    /**
     * Password of both demo-signer.p12 and its "demo" key.
     */
    static final char[] DEMO_PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        PdfSignerWrapper wrapper = new PdfSignerWrapper();
        // args[0] is the input PDF and args[1] is the output. The output must not exist yet.
        Path signed = signPdf(wrapper, Path.of(args[0]), Path.of(args[1]));
        System.out.println(wrapper.verifyPdfSignature(request(signed)));
    }

    static Path signPdf(PdfSignerWrapper wrapper, Path pdf, Path output) throws Exception {
        KeyStore signer = demoSigner();
        PdfSignerWrapper.CreateDTBSResult dtbs = wrapper.createDTBS(params(pdf, signer));
        byte[] increment = wrapper.finalizeSignature(dtbs.signCtx, sign(signer, dtbs.hashBase64), dtbs.estimatedIncSize);
        // The increment only makes sense after an unchanged copy of the same input that createDTBS
        // hashed. Without REPLACE_EXISTING, the copy fails if output already exists.
        Files.copy(pdf, output);
        return Files.write(output, increment, StandardOpenOption.APPEND);
    }

    static KeyStore demoSigner() throws Exception {
        KeyStore signer = KeyStore.getInstance("PKCS12");
        // The path is relative, so this only works from the project folder.
        try (InputStream is = Files.newInputStream(Path.of("src/test/resources/demo-signer.p12"))) {
            signer.load(is, DEMO_PASSWORD);
        }
        return signer;
    }

    static String params(Path pdf, KeyStore signer) throws Exception {
        String certificate = Base64.getEncoder().encodeToString(signer.getCertificate("demo").getEncoded());
        return "{\"pdfPath\": \"" + pdf.toAbsolutePath() + "\", \"certificate\": \"" + certificate + "\"}";
    }

    // The remote signing service signs the hash itself, not the PDF
    static byte[] sign(KeyStore signer, String hashBase64) throws Exception {
        // NONEwithECDSA signs the given bytes without hashing them again, because the input is
        // already a SHA-256 digest. The "demo" key must be an EC key.
        Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign((PrivateKey) signer.getKey("demo", DEMO_PASSWORD));
        signature.update(Base64.getDecoder().decode(hashBase64));
        return signature.sign();
    }

    /**
     * Verification needs only the path of the signed PDF.
     */
    static String request(Path pdf) {
        return "{\"pdfPath\": \"" + pdf.toAbsolutePath() + "\"}";
    }
}
