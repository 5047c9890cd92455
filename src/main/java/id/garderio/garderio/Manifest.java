/*
 * Holds the app's C2D_MESSAGE custom permission name as a constant.
 */
package id.garderio.garderio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="id.garderio.garderio.permission.C2D_MESSAGE";
    }
}
