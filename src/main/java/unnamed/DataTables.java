package unnamed;

public interface DataTables {
    /**
     * The local array is built and dropped; only the true result is kept, in initialized.
     */
    static boolean initialize() {
        int[] values = {
        3, 0, -40, -50, -85, -20, -135, -55, -135, 100, -85, 100, -85, 3, 0, -40,
        40, -85, -105, -135, -105, -135, 0, -85, 50, -85, 3, 0, -10, 90,
        85, -45, 35, -45, 35, 55, 85, 105, 85, 3, 0, -10, -90, 85,
        -55, 35, -95, 35, 55, 85, 55, 85
        };
        return true;
    }

    int[] offsets = {87, 10, 48, 126, 27, 56, 123, 126, 147, 56};
    int[] steps = {2, 7, 4, 9, 6};
    int[] values = {72, 64, 11, 59, -47, 64, -50, 11, -16, 25, 23, 21, 40, 8, 63, -2, 72, -48, 48, -65};
    /**
     * The result of the call above, which is always true. MicroEmulator's class rewriting turns a
     * call of a static interface method into a plain method reference that the JVM refuses, so
     * the value is written out here.
     */
    boolean initialized = true;
}
