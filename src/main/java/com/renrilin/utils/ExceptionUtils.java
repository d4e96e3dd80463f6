package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class ExceptionUtils {

  private static final Logger log = LoggerFactory.getLogger(ExceptionUtils.class);
  public static final int MESSAGE_CHAIN_TO_STRING_LIMIT = 20;

  /**
   * Attempts to walk the chain of exceptions in order to determine the root cause.
   *
   * @param originalCause
   * @return
   */
  public static Throwable getRootCause(Throwable originalCause) {
    if (originalCause == null) {
      return originalCause;
    }

    Throwable lastCause = originalCause;
    // only allow 100 instance to prevent circular reference issues later on.
    for (int i = 0; i < 100; i++) {
      Throwable cause = lastCause.getCause();

      // Return what is believed to be the root cause.
      if (cause == null) {
        return lastCause;
      }

      lastCause = cause;
    }

    // Simply return the original exception, something is amiss.
    log.info("Possible circular reference trying to find root cause.  Returning original cause: {}", originalCause.toString());
    return originalCause;
  }

  /**
   * Builds a String consisting of the name of each throwable and that throwable's message, separated by " => ". This method avoids throwing an
   * exception itself and will log the exception if one occurs. Guards are in place to handle circular exception references.
   *
   * @param givenException
   * @return
   */
  public static String messageChainToString(Throwable givenException) {
    String result = null;

    try {
      StringBuilder stringBuilder = new StringBuilder();
      Throwable currentException = givenException;
      Throwable lastException = null;

      int i = 0;
      // The output has the form "IOException:disk full => EOFException", with the class simple
      // name, then ":" and the message when there is one.
      while (i < MESSAGE_CHAIN_TO_STRING_LIMIT && currentException != null) {
        if (lastException != null) {
          stringBuilder.append(" => ");
        }

        stringBuilder.append(currentException.getClass().getSimpleName());

        String message = currentException.getMessage();
        if (message != null) {
          stringBuilder.append(":");
          stringBuilder.append(message);
        }

        lastException = currentException;
        currentException = currentException.getCause();

        i++;
      }

      // The note is added whenever the chain goes on past the limit.
      if (i == MESSAGE_CHAIN_TO_STRING_LIMIT && currentException != null) {
        stringBuilder.append(" (Limit ").append(ExceptionUtils.MESSAGE_CHAIN_TO_STRING_LIMIT).append(" Reached. Possible Circular Reference)");
      }

      result = stringBuilder.toString();
    } catch (Throwable t) {
      log.warnWithDebugStack("Failure while extracting exception message chain.  Reason: {}", t, t);
      // Falls back to the exception's own toString, or "null" for a null argument.
      result = String.valueOf(givenException);
    }

    return result;
  }

}
