// Stand-in for Jenkins' API.
package hudson.util;

/**
 * Jenkins holds the plain value in memory and writes it encrypted; the stand-in writes nothing.
 */
public final class Secret {

  private final String value;

  private Secret(String value) {
    this.value = value;
  }

  public static Secret fromString(String data) {
    return new Secret(data == null ? "" : data);
  }

  public String getPlainText() {
    return value;
  }
}
