/*
 * Static helpers over a native unsigned-char array: allocate, free, and read or write one element
 * per JNI call, with a null holder passed as address 0.
 */
package com.briritix.crypto.swig;

public class javacrypto implements javacryptoConstants {
  /**
   * The holder has no delete of its own, so delete_byteArray must be called to release the memory.
   */
  public static SWIGTYPE_p_unsigned_char new_byteArray(int nelements) {
    long cPtr = javacryptoJNI.new_byteArray(nelements);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public static void delete_byteArray(SWIGTYPE_p_unsigned_char ary) {
    javacryptoJNI.delete_byteArray(SWIGTYPE_p_unsigned_char.getCPtr(ary));
  }

  /**
   * Returns a short so that an unsigned byte value fits without turning negative.
   */
  public static short byteArray_getitem(SWIGTYPE_p_unsigned_char ary, int index) {
    return javacryptoJNI.byteArray_getitem(SWIGTYPE_p_unsigned_char.getCPtr(ary), index);
  }

  public static void byteArray_setitem(SWIGTYPE_p_unsigned_char ary, int index, short value) {
    javacryptoJNI.byteArray_setitem(SWIGTYPE_p_unsigned_char.getCPtr(ary), index, value);
  }

}
