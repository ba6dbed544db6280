/*
 * Has only a private constructor, so no outside code can create it.
 */
package com.mellabex.library;

public final class UnusedStub {
  private UnusedStub() {}
}
