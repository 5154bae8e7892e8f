package com.esri.discovery.app;

/**
 * Version class for Discovery.
 */
public final class Version
{
  private Version() {}
  
  /** major version number */
  public static final int MAJOR_VERSION = 10;
  /** minor version number */
  public static final int MINOR_VERSION = 2;
  /** revision number */
  public static final int REVISION = 0;
  /** build number */
  public static final int BUILD_NUMBER = 3370;
  /** build version */
  public static final String VERSION = MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION ;
  
  public final static String BUILD = String.valueOf( BUILD_NUMBER ) ;
  /**
   * A separate literal, not built from the numbers above; DiscoveryContextListener passes it on as
   * the full version.
   */
  public final static String RELEASE_VERSION = "10.2.0";
  
  /**
   * Prints "Version:10.2.0" and "Build:3370".
   */
  public static void main( final String[] args )
  {
    System.out.println( "Version:" + RELEASE_VERSION ) ;
    System.out.println( "Build:" + BUILD ) ;
  }
}
