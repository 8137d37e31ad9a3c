/*
 * Turns a named model resource into the path of a decrypted file on disk. getModelPath opens the
 * resource through the current ResourceProvider, which reads from the class path by default. It
 * decrypts the stream with StreamDecryptor, copies it to a new temp file and records the path in a
 * static map keyed by resource name. deleteTempFile removes both the file and its map entry, and a
 * recorded path is reused while its file still exists.
 */
package io.onthego.ari;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public class ModelLoader {
    private static final Map<String, String> tempFiles = new HashMap<String, String>();

    public interface ResourceProvider {
        InputStream open(String resourceName) throws IOException;
    }

    /**
     * Volatile so that a provider set with setProvider is seen by threads that load models later.
     */
    private static volatile ResourceProvider provider = new ClassPathProvider();

    public static void setProvider(ResourceProvider provider) {
        ModelLoader.provider = checkNotNull(provider);
    }

    private static class ClassPathProvider implements ResourceProvider {
        @Override
        public InputStream open(String resourceName) throws IOException {
            // A resource name such as open_right resolves to /raw/open_right.bin.
            String path = String.format("/raw/%s.bin", resourceName);
            InputStream ret = getClass().getResourceAsStream(path);
            if(ret == null) {
                throw new IOException(String.format("Resource %s not found by the class loader", path));
            }
            return ret;
        }
    }

    static void deleteTempFile(String resourceName) {
        if(tempFiles.containsKey(resourceName)) {
            File f = new File(tempFiles.remove(resourceName));
            f.delete();
        }
    }

    private static InputStream decrypt(InputStream in) throws GeneralSecurityException,
            UnsupportedEncodingException {
        String password = "MODEL_PASSWORD_PLACEHOLDER";
        return StreamDecryptor.decrypt(in, password);
    }

    static String getModelPath(String resourceName) throws GeneralSecurityException, IOException {
        String path = tempFiles.get(resourceName);
        // A recorded path whose file was removed some other way is regenerated rather than
        // returned.
        if (path == null || !new File(path).exists()) {
            InputStream in = decrypt(provider.open(resourceName));

            File temp = File.createTempFile("ari", ".xml");
            OutputStream out = new FileOutputStream(temp);

            try {
                StreamDecryptor.copy(in, out);
            } finally {
                in.close();
                out.close();
            }

            // The path is recorded only after the copy completes, so a failed copy leaves no map
            // entry.
            tempFiles.put(resourceName, temp.getAbsolutePath());
            path = temp.getAbsolutePath();
        }
        return path;
    }
}
