// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Holds its value encrypted with a key of this run, as Jenkins keeps secrets encrypted.
 */
public final class Secret {

  private static final SecretKey KEY;

  static {
    try {
      KEY = KeyGenerator.getInstance("AES").generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private final byte[] value;

  private Secret(byte[] value) {
    this.value = value;
  }

  public static Secret fromString(String data) {
    return new Secret(crypt(Cipher.ENCRYPT_MODE, (data == null ? "" : data).getBytes(StandardCharsets.UTF_8)));
  }

  public String getPlainText() {
    return new String(crypt(Cipher.DECRYPT_MODE, value), StandardCharsets.UTF_8);
  }

  private static byte[] crypt(int mode, byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(mode, KEY);
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
