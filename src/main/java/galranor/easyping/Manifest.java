/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package galranor.easyping;

@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="galranor.easyping.permission.C2D_MESSAGE";
    }
}
