/*
 * Holds the version constant, which classes implementing this interface can use unqualified.
 */
package com.briritix.crypto.swig;

public interface javacryptoConstants {
  public final static int JAVACRYPTO_VERSION = 16200;
}
