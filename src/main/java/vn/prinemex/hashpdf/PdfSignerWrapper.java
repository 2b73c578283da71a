/*
 * Loads a bundled native PDF signing library and wraps a two-step signing flow plus signature
 * verification. A static block runs once on class load. It copies the platform's pdfium and
 * hashpdf binaries and a certstore resource directory into a new temp directory, adds that
 * directory to JNA's search path, loads pdfium and then hashpdf, and calls Init. createDTBS
 * returns Base64 text, a native signing context and an estimated increment size. The caller signs
 * that text elsewhere, then passes the raw signature, the context and the size to
 * finalizeSignature, which returns the increment bytes.
 */
package vn.prinemex.hashpdf;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class PdfSignerWrapper {

    /**
     * Assigned once in the static initializer and shared by every instance; each public method
     * checks it for null before calling native code.
     */
    private static NativeMethods nativeLibInstance;

    /**
     * Native calls return this value on success; any other value is put into the thrown
     * exception's message.
     */
    public static final long ERR_NONE = 0;

    // Static Initializer: Runs once when class is first loaded
    static {
        try {
            System.out.println("[PdfSignerLib] Initializing native libraries...");

            // 1. Tạo thư mục tạm duy nhất cho phiên chạy này
            Path tempDir = Files.createTempDirectory("bnn_pdfsigner_");
            // deleteOnExit removes the directory only if it is empty at exit; files registered
            // later are deleted first, because deletion runs in reverse order of registration.
            var tempDirFile = tempDir.toFile();
            // Xóa thư mục khi tắt JVM
            tempDirFile.deleteOnExit();
            String tempPath = tempDir.toAbsolutePath().toString();

            // 2. Xác định nền tảng (win-x64, linux-x64...)
            String platform = detectPlatformFolder();
            // Platform folders starting with "win" select .dll names; every other folder,
            // including the linux fallback, selects .so names.
            boolean isWindows = platform.startsWith("win");

            String pdfiumName = isWindows ? "pdfium.dll" : "libpdfium.so";
            String hashpdfName = isWindows ? "libhashpdf.dll" : "libhashpdf.so";

            // 3. Giải nén thư viện .so / .dll từ trong Jar ra thư mục tạm
            extractLibFromJar(tempDir, platform, pdfiumName);
            // A resource missing for the detected platform throws IOException, which aborts the
            // whole initialisation.
            extractLibFromJar(tempDir, platform, hashpdfName);

            // 4. Giải nén thư mục certstore
            File certStoreDir = new File(tempDirFile, "certstore");
            // The temp directory was just created, so this check normally passes and the certstore
            // is extracted on every run.
            if (!certStoreDir.exists()) {
                ResourceExtractor.ExtractDirectory("certstore", tempDirFile);
            }

            // 5. Thiết lập đường dẫn tìm kiếm cho JNA
            NativeLibrary.addSearchPath("pdfium", tempPath);
            NativeLibrary.addSearchPath("hashpdf", tempPath);

            // Ép load pdfium trước; lỗi ở đây chỉ in cảnh báo
            try {
                // Pre-loads pdfium from the temp directory before hashpdf; a failure here is only
                // logged, and loading continues.
                NativeLibrary.getInstance("pdfium");
            } catch (Throwable t) {
                System.err.println("[PdfSignerLib] Warning: Could not pre-load pdfium. " + t.getMessage());
            }

            // 6. Load thư viện native chính
            nativeLibInstance = Native.load("hashpdf", NativeMethods.class);

            // 7. Khởi tạo Native Lib
            nativeLibInstance.Init();

            System.out.println("[PdfSignerLib] Native libraries loaded successfully from: " + tempPath);

        } catch (Throwable e) {
            System.err.println("[PdfSignerLib] FATAL ERROR: Failed to load native libraries.");
            e.printStackTrace();
            // Throwing from a static initializer makes class initialisation fail, so later uses of
            // the class raise NoClassDefFoundError.
            throw new RuntimeException("PdfSignerLib initialization failed", e);
        }
    }

    // --- Public API Methods (Java Wrappers) ---

    public CreateDTBSResult createDTBS(String jsonParams) throws Exception {
        if (nativeLibInstance == null) throw new IllegalStateException("Library not initialized");

        // The native side receives the UTF-8 byte count, not the character count; for example "é"
        // is one char but two bytes.
        byte[] jsonBytes = jsonParams.getBytes(StandardCharsets.UTF_8);

        // Chuẩn bị các biến tham chiếu (Pointers)
        LongByReference signCtxRef = new LongByReference();
        // The native call fills these out-parameters; they are read only after it returns
        // ERR_NONE.
        PointerByReference outPtrRef = new PointerByReference();
        LongByReference outLenRef = new LongByReference();
        LongByReference incLenRef = new LongByReference();

        // Gọi hàm native
        long ret = nativeLibInstance.CreateDTBS(jsonBytes, jsonBytes.length, signCtxRef, outPtrRef, outLenRef, incLenRef);

        if (ret != ERR_NONE) {
            throw new Exception("CreateDTBS failed with error code: " + ret);
        }

        // Xử lý dữ liệu trả về
        long dataLen = outLenRef.getValue();
        // Copies dataLen bytes out of native memory; a null pointer or a zero length yields an
        // empty string.
        Pointer p = outPtrRef.getValue();
        String base64String = "";
        if (p != null && dataLen > 0) {
            base64String = new String(p.getByteArray(0, (int) dataLen), StandardCharsets.UTF_8);
        }

        // The context is an opaque native handle for finalizeSignature, and the increment size is
        // used there to size its output buffer.
        return new CreateDTBSResult(base64String, signCtxRef.getValue(), incLenRef.getValue());
    }

    public byte[] finalizeSignature(long signCtx, byte[] signature, long incrementLength) throws Exception {
        if (nativeLibInstance == null) throw new IllegalStateException("Library not initialized");

        // Capacity comes from createDTBS's estimate; the in/out length tells the native side how
        // much room it has and returns the number of bytes actually written.
        byte[] incBuffer = new byte[(int) incrementLength]; // Buffer cho Increment
        LongByReference outIncLenRef = new LongByReference(incrementLength);

        long ret = nativeLibInstance.FinalizeSignature(
                signCtx, signature, signature.length, incBuffer, outIncLenRef
        );

        if (ret != ERR_NONE) {
            throw new Exception("FinalizeSignature failed with error code: " + ret);
        }

        long actualSize = outIncLenRef.getValue();
        // Trims to the written length; for example, an estimate of 40000 with 38500 bytes written
        // gives a 38500-byte array, while an exact fit returns the buffer unchanged.
        if (actualSize < incBuffer.length) {
            byte[] exactBuffer = new byte[(int) actualSize];
            System.arraycopy(incBuffer, 0, exactBuffer, 0, (int) actualSize);
            return exactBuffer;
        }

        return incBuffer;
    }

    public String verifyPdfSignature(String jsonRequest) {
        if (nativeLibInstance == null) throw new IllegalStateException("Library not initialized");

        Pointer resultPtr = null;
        try {
            resultPtr = nativeLibInstance.VerifyPdfSignature(jsonRequest);
            // A null result is returned as null, and nothing is freed.
            if (resultPtr == null) return null;
            return resultPtr.getString(0, "UTF-8");
        } finally {
            if (resultPtr != null) {
                // Runs after the string has been copied into Java, or if getString throws, so the
                // native string is released in either case.
                nativeLibInstance.FreeStringMemory(resultPtr);
            }
        }
    }

    /**
     * This nested interface shadows the package-level NativeMethods inside this class, so
     * Native.load binds to this declaration.
     */
    private interface NativeMethods extends Library {
        void Init();

        long CreateDTBS(
                byte[] jsonParams,
                long jsonLen,
                LongByReference outSignCtx,
                PointerByReference outDtbsBase64Ptr,
                LongByReference outDtbsLen,
                LongByReference outEstimatedIncLen
        );

        long FinalizeSignature(
                long signCtx,
                byte[] rawSignature,
                long rawSigLen,
                byte[] outIncPdfBuffer,
                LongByReference inOutPdfLen
        );

        Pointer VerifyPdfSignature(String requestJson);

        void FreeStringMemory(Pointer ptr);
    }

    /**
     * Carries createDTBS's three outputs, which the caller passes on to finalizeSignature.
     */
    public static class CreateDTBSResult {
        public String hashBase64;
        public long signCtx;
        public long estimatedIncSize;

        public CreateDTBSResult(String hash, long ctx, long size) {
            this.hashBase64 = hash;
            this.signCtx = ctx;
            this.estimatedIncSize = size;
        }
    }

    // --- Helpers: Platform Detection & Extraction ---

    private static String detectPlatformFolder() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        boolean isWindows = os.contains("win");
        boolean isLinux = os.contains("linux");
        boolean isArm = arch.contains("aarch64") || arch.contains("arm");
        // "aarch64" also contains "64", but the ARM checks come first; for example "amd64" on
        // Linux gives linux-x64 or linux-musl-x64, and "aarch64" gives linux-arm64.
        boolean isX64 = arch.contains("64");

        if (isWindows && isArm) return "win-arm64";
        if (isWindows && isX64) return "win-x64";
        if (isLinux && isArm) return "linux-arm64";
        if (isLinux && isX64) {
            return isMusl() ? "linux-musl-x64" : "linux-x64";
        }

        // Any other OS, for example "Mac OS X", or a Linux arch without "arm" or "64", ends up
        // here.
        return "linux-x64"; // Default fallback
    }

    private static boolean isMusl() {
        try {
            // Treats Alpine, identified through /etc/os-release, or the presence of a musl dynamic
            // loader, as a musl system.
            if (Files.exists(Path.of("/etc/os-release")) && Files.readString(Path.of("/etc/os-release")).toLowerCase().contains("alpine")) {
                return true;
            }
            if (Files.exists(Path.of("/lib/ld-musl-x86_64.so.1")) || Files.exists(Path.of("/lib/ld-musl-aarch64.so.1"))) {
                return true;
            }
        } catch (Exception ignored) {}
        // An I/O error while checking is swallowed and counts as glibc.
        return false;
    }

    private static void extractLibFromJar(Path targetDir, String platform, String filename) throws IOException {
        // Đường dẫn trong Jar: /win-x64/libhashpdf.dll
        String pathInJar = "/" + platform + "/" + filename;

        try (InputStream is = PdfSignerWrapper.class.getResourceAsStream(pathInJar)) {
            if (is == null) {
                throw new IOException("Not found in JAR: " + pathInJar);
            }

            Path targetFile = targetDir.resolve(filename);
            // REPLACE_EXISTING overwrites a file of the same name in the target directory.
            Files.copy(is, targetFile, StandardCopyOption.REPLACE_EXISTING);

            // Yêu cầu JVM tự xóa file này khi thoát (Dọn dẹp)
            targetFile.toFile().deleteOnExit();
        }
    }
}
