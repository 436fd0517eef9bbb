/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package px.achter.doodle;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="px.achter.doodle.permission.C2D_MESSAGE";
  }
}
