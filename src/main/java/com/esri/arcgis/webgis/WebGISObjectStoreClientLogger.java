/*
 * Adapts object store client logging to an slf4j Logger. Each log call maps the client's level
 * onto an slf4j level, then sends the message, formatted through the
 * OBJECT_STORE_CLIENT_LOG_PLACEHOLDER message, and any throwable to that logger. Calls with no
 * logger or no text are dropped.
 */
package com.esri.arcgis.webgis;

import com.esri.arcgis.objectstore.logging.ObjectStoreClientLogLevel;
import com.esri.arcgis.objectstore.logging.ObjectStoreClientLogger;

import org.slf4j.Logger;

/**
 * Java client's implementation of the Objects store client's logger java interface
 * {@link com.esri.arcgis.objectstore.logging.ObjectStoreClientLogger}. This redirects
 * the object store client internal logging to the user server logger
 */
public class WebGISObjectStoreClientLogger implements ObjectStoreClientLogger {

  /**
   * May be null; both log methods then return at once, so an instance without a logger silently
   * discards everything.
   */
  private final Logger logger;

  /**
   * Object store client's logger interface. This prints all the logging(like messages, stacktraces) by the client to the slf4j logger.
   * @param logger
   */
  public WebGISObjectStoreClientLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * {@inheritDoc}
   */
  public void log(ObjectStoreClientLogLevel logLevel, String msg) {
    // Null or empty messages are skipped before the level is looked at, so nothing is written for
    // them at any level.
    if (logger == null || msg == null || msg.isEmpty()) {
      return;
    }
    switch (logLevel) {

    case VERBOSE:
      logger.trace(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    case DEBUG:
      logger.debug(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    // FINE shares trace with VERBOSE, as slf4j has no separate level for it.
    case FINE:
      logger.trace(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    case INFO:
      logger.info(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    case WARNING:
      logger.warn(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    case SEVERE:
      logger.error(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg));
      break;
    // Any other level falls back to debug with the raw text, not passed through the placeholder
    // message.
    default:
      logger.debug(msg);
      break;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void log(ObjectStoreClientLogLevel logLevel, String msg, Throwable t) {
    if (logger == null || msg == null || msg.isEmpty()) {
      return;
    }
    switch (logLevel) {

    case VERBOSE:
      logger.trace(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    case DEBUG:
      logger.debug(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    case FINE:
      logger.trace(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    case INFO:
      logger.info(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    case WARNING:
      logger.warn(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    case SEVERE:
      logger.error(Messages.OBJECT_STORE_CLIENT_LOG_PLACEHOLDER.getMessage(msg), t);
      break;
    // Unmapped levels log the raw text, then the throwable on its own debug line with its message,
    // only when one is given; a null t writes just the text.
    default:
      logger.debug(msg);
      if (t != null) {
        logger.debug(t.getMessage(), t);
      }
      break;
    }
  }

}
