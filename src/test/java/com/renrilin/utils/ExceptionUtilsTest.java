/*
 * Tests ExceptionUtils root-cause lookup and the one-line cause chain, including cycles and the
 * 20-entry limit.
 */
package com.renrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExceptionUtilsTest {

  @Test
  void rootCauseAndMessageChain() {
    EOFException root = new EOFException();
    IOException top = new IOException("disk full", root);
    assertSame(root, ExceptionUtils.getRootCause(top));
    // Entries are the simple class name and the message, joined by " => ". With no message the
    // colon is left off, and null gives an empty string.
    assertEquals("IOException:disk full => EOFException", ExceptionUtils.messageChainToString(top));
    assertEquals("", ExceptionUtils.messageChainToString(null));
  }

  @Test
  void cycleAndLimitNotes() {
    RuntimeException a = new RuntimeException("a");
    RuntimeException b = new RuntimeException("b", a);
    a.initCause(b);
    // In a cycle, the starting exception is returned.
    assertSame(a, ExceptionUtils.getRootCause(a));
    assertTrue(ExceptionUtils.messageChainToString(a).endsWith("(Limit 20 Reached. Possible Circular Reference)"));

    // exactly the limit: nothing is cut, no note; one past the limit: cut, so noted
    assertFalse(ExceptionUtils.messageChainToString(chain(20)).contains("Limit"));
    String cut = ExceptionUtils.messageChainToString(chain(21));
    assertTrue(cut.contains("Limit 20 Reached"), cut);
    // chain(21) has 21 entries, so the innermost one, e0, falls past the limit.
    assertFalse(cut.contains(":e0"), cut);
  }

  private static Throwable chain(int length) {
    // The innermost exception is e0, and each pass wraps it, so the outermost is e(length-1).
    Throwable t = new IllegalStateException("e0");
    for (int i = 1; i < length; i++) {
      t = new IllegalStateException("e" + i, t);
    }
    return t;
  }
}
