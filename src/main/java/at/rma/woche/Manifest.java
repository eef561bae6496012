/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class.
 */
package at.rma.woche;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "at.rma.woche.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE=
                "at.rma.woche.permission.MAPS_RECEIVE";
    }
}
