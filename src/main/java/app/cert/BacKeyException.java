/*
 * Checked exception with a fixed message; getFormattedMessage and toString both return
 * Throwable.toString, passed through String.format with a US locale.
 */
package app.cert;

import java.util.Locale;

public final class BacKeyException extends Exception {
  public BacKeyException() {
    super("BAC key is invalid");
  }

  public final String getFormattedMessage() {
    return String.format(Locale.US, super.toString());
  }

  @Override
  public final String toString() {
    return String.format(Locale.US, this.getFormattedMessage());
  }
}
