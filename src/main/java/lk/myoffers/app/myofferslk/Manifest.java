/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package lk.myoffers.app.myofferslk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="lk.myoffers.app.myofferslk.permission.C2D_MESSAGE";
  }
}
