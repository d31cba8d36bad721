/*
 * Growable list of ints kept in native memory; every method forwards through the stored pointer,
 * so no element lives in Java.
 */
package com.briritix.crypto.swig;

public class IntVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected IntVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(IntVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        javacryptoJNI.delete_IntVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public IntVector() {
    this(javacryptoJNI.new_IntVector__SWIG_0(), true);
  }

  /**
   * Passes n to the native constructor; the result is owned and freed by delete.
   */
  public IntVector(long n) {
    this(javacryptoJNI.new_IntVector__SWIG_1(n), true);
  }

  /**
   * size and capacity come back as long, while get and set take int indices, so callers convert
   * when looping.
   */
  public long size() {
    return javacryptoJNI.IntVector_size(swigCPtr, this);
  }

  public long capacity() {
    return javacryptoJNI.IntVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    javacryptoJNI.IntVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return javacryptoJNI.IntVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    javacryptoJNI.IntVector_clear(swigCPtr, this);
  }

  public void add(int x) {
    javacryptoJNI.IntVector_add(swigCPtr, this, x);
  }

  public int get(int i) {
    return javacryptoJNI.IntVector_get(swigCPtr, this, i);
  }

  public void set(int i, int val) {
    javacryptoJNI.IntVector_set(swigCPtr, this, i, val);
  }

}
