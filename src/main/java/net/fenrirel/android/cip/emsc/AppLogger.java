/*
 * Keeps one java.util.logging logger named "cm" behind a lazily built singleton. The first
 * logDebug or logInfo call creates it, which removes the logger's own handlers and sets its level
 * to FINEST; each later call forwards to fine or info.
 */
package net.fenrirel.android.cip.emsc;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {

  private Logger logger;

  private AppLogger() {
    logger = Logger.getLogger("cm");

    /* Remove all handlers */
    Handler[] handlers = logger.getHandlers();
    for (int i = 0, len = handlers.length; i < len; i++) {
      logger.removeHandler(handlers[i]);
      logger.setLevel(Level.FINEST);
    }

    logger.setLevel(Level.FINEST);
    logger.info("ELog constructor " + logger.getLevel().toString());
  }

  private static AppLogger getInstance() {
    return LoggerHolder.INSTANCE;
  }

  public static void logDebug(String msg) {
    getInstance().writeFine(msg);
  }

  private void writeFine(String msg) {
    logger.fine(msg);
  }

  static void logInfo(String msg) {
    getInstance().writeInfo(msg);
  }

  private void writeInfo(String msg) {
    logger.info(msg);
  }

  /**
   * The JVM runs this initialiser only when getInstance first reads INSTANCE.
   */
  private static class LoggerHolder {
    private static final AppLogger INSTANCE = new AppLogger();
  }


}
