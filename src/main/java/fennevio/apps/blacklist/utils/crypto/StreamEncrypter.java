/*
 * Wraps streams in password-based encryption and marks them with a fixed 14-byte header. Both
 * ciphers are set up once in the constructor from the same key and parameters. So whatever
 * encryptStream writes, decryptStream on an instance built with the same password can read back.
 * The layout is the header in plain bytes, then ciphertext whose first 14 decrypted bytes are the
 * header again.
 */
package fennevio.apps.blacklist.utils.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import tiny.lib.log.AppLog;

public class StreamEncrypter {
    // 8-byte Salt
    private final static byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private final static byte[] magic = {0, 69, 50, 51, 120, 16, 35, 102, 1, 2, 3, 5, 13, 15};
    int iterations = 19;

    Cipher encryptor;
    Cipher decryptor;

    public StreamEncrypter(String password) {

        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            encryptor = Cipher.getInstance(key.getAlgorithm());
            decryptor = Cipher.getInstance(key.getAlgorithm());

            // Prepare the parameter to the ciphers
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
            encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (InvalidAlgorithmParameterException  | InvalidKeySpecException    |
                NoSuchPaddingException         | NoSuchAlgorithmException  ignored) {
        } catch (InvalidKeyException e) {
            AppLog.error("Encrypter.init()", e);
        }
    }

    public InputStream decryptStream(InputStream in) throws IOException {
        byte[] check = new byte[14];
        // The plain header is only consumed here; isEncryptedStream is what compares it.
        in.read(check);
        in = new CipherInputStream(in, decryptor);
        in.read(check);
        // A decrypted header that differs from magic gives null rather than a stream.
        return Arrays.equals(check, magic) ? in : null;
    }

    public OutputStream encryptStream(OutputStream out) throws IOException {
        out.write(magic);
        // The caller must close the returned stream so the cipher writes its final padded block.
        out = new CipherOutputStream(out, encryptor);
        out.write(magic);
        return out;
    }

    /**
     * Reads up the 14 header bytes, so the caller has to reopen or reset the stream before passing
     * it to decryptStream, which reads the header itself.
     */
    public static boolean isEncryptedStream(InputStream in) throws IOException {
        byte[] check = new byte[14];
        in.read(check);
        return Arrays.equals(check, magic);
    }
}
