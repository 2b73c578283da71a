package vn.prinemex.hashpdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies a resource folder, from the jar or from a classes folder, into a target folder.
 */
public class ResourceExtractor {

    /**
     * The leading "/" makes the lookup start at the classpath root rather than at this class's
     * package.
     */
    public static void ExtractDirectory(String resourceDir, File targetDir) throws IOException, URISyntaxException {
        URL url = ResourceExtractor.class.getResource("/" + resourceDir);
        if (url == null) {
            throw new IOException("Not found in JAR: /" + resourceDir);
        }

        File outDir = new File(targetDir, resourceDir);
        outDir.mkdirs();
        // Đăng ký thư mục trước các file, để JVM xóa file trước rồi mới xóa thư mục
        outDir.deleteOnExit();

        if (url.getProtocol().equals("jar")) {
            // Đọc các entry của Jar: certstore/<file>
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // Without this, the JarFile can come from the shared cache, and closing it below would
            // close it for every other user of that jar.
            connection.setUseCaches(false);
            String prefix = resourceDir + "/";
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    String name = entry.getName();
                    // Only files directly inside resourceDir are copied. With "certstore",
                    // "certstore/a.pem" is copied but "certstore/sub/b.pem" and the folder entries
                    // are skipped.
                    if (entry.isDirectory() || !name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) continue;
                    try (InputStream is = jar.getInputStream(entry)) {
                        copyFile(is, new File(outDir, name.substring(prefix.length())));
                    }
                }
            }
        } else {
            // Thư mục classes (khi chạy test bằng Maven)
            for (File file : new File(url.toURI()).listFiles(File::isFile)) {
                try (InputStream is = Files.newInputStream(file.toPath())) {
                    copyFile(is, new File(outDir, file.getName()));
                }
            }
        }
    }

    private static void copyFile(InputStream is, File targetFile) throws IOException {
        // Running again into the same target folder overwrites files left from an earlier run.
        Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        targetFile.deleteOnExit();
    }
}
