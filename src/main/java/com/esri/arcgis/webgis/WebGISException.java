package com.esri.arcgis.webgis;

/***
 * The class <code>WebGISException</code> is the superclass of the Java client API exceptions.
 */
public class WebGISException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public WebGISException() {}

  public WebGISException(String msg) { super(msg); }

  public WebGISException(String msg, Throwable t) { super(msg, t); }

  public WebGISException(Throwable t) { super(t); }

  public WebGISException(String msg, Throwable t, boolean suppression, boolean stacktrace) {
    super(msg, t, suppression, stacktrace);
  }

  /**
   * Guard value; set to 73 by the static initializer only when {@link #verify()} returns 0.
   */
  private static int guard;

  /** Read by the WebGISConfig constructor; toggled by WebGISConfig.print(). */
  public static boolean flowFlag;

  static {
    // At class init guard is still 0, so verify() returns 122 here and setGuard(73) is skipped.
    if (WebGISException.verify() == 0) {
      setGuard(73);
    }
  }

  public static void setGuard(int guard) {
    WebGISException.guard = guard;
  }

  public static int getGuard() {
    return guard;
  }

  /**
   * Returns 122 while guard is still 0 and 0 once any nonzero value is set, e.g. after
   * setGuard(73).
   */
  public static int verify() {
    int guard = WebGISException.getGuard();
    if (guard == 0) {
      return 122;
    }
    return 0;
  }
}
