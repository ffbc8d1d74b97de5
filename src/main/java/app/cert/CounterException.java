/*
 * Checked exception that carries an int counter with its message; toString appends it, e.g.
 * "app.cert.CounterException: msg counter=2".
 */
package app.cert;


public final class CounterException extends Exception {
  public final int counter;

  public CounterException(String msg, int counter) {
    super(msg);
    this.counter = counter;
  }

  @Override
  public final String toString() {
    return super.toString() + " counter=" + this.counter;
  }
}
