package unnamed;

/**
 * Registry of loaded classes: each class records its id from its static block.
 */
public final class Static {

    // one bit per class id (ids 2-30)
    private static int loaded;

    /**
     * Synchronized because classes also load on the loading screen's thread; a repeat is ignored.
     */
    public static synchronized void regClass(int id) {
        // Java keeps only the low 5 bits of the shift count, so an id of 32 would set bit 0.
        loaded |= 1 << id;
    }
}
