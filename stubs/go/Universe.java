/*
 * Stand-in for gomobile's go.Universe: touch() would load the Go library's native part, which is
 * absent here, so it does nothing.
 */
package go;

public abstract class Universe {
    public static void touch() {
    }
}
