/*
 * Builds a failure message by appending the element count of an ASN.1 sequence to text the caller
 * has started. The caller's builder is changed as well.
 */
package util;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Message text for failed structure checks.
 */
public final class Preconditions {
  private Preconditions() {
  }

  /** Appends the number of elements of the sequence to the message and returns the text. */
  public static String appendSize(ASN1Sequence sequence, StringBuilder message) {
    return message.append(sequence.size()).toString();
  }
}
