/*
 * Holds the process-wide connector in static fields: the context listener sets it, request parsing
 * reads it, and close releases it. Once closed, every method except isClosed throws
 * IllegalStateException.
 */
package com.esri.discovery.app;

import com.esri.discovery.DiscoveryAGSConnector;

public final class DiscoveryFactory {

  private static DiscoveryAGSConnector connector;
  private static boolean closed;

  /**
   * Replaces any connector already stored without closing it.
   */
  public static DiscoveryAGSConnector setConnector(DiscoveryAGSConnector connector) {
    checkClosed();
    DiscoveryFactory.connector = connector;
    return connector;
  }

  public static DiscoveryAGSConnector getConnector() {
    checkClosed();
    if (connector == null) {
      throw new IllegalStateException("Connector has not been set");
    }
    return connector;
  }

  /**
   * When no connector is set, close does nothing and the factory stays open.
   */
  public static void close() {
    checkClosed();
    if (connector != null) {
      connector.close();
      connector = null;
      closed = true;
    }
  }

  public static boolean isClosed() {
    return closed;
  }

  private static void checkClosed() {
    if (closed) {
      throw new IllegalStateException("Factory already closed");
    }
  }
}
