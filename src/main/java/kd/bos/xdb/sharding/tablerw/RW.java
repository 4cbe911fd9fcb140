package kd.bos.xdb.sharding.tablerw;

public enum RW {
    /**
     * can't read, can't write
     */
    r0_w0,
    /**
     * can't read, can write
     */
    r0_w1,
    /**
     * can read, can't write
     */
    r1_w0,
    /**
     * can read, can write
     */
    r1_w1;

    /**
     * Maps the two flags to a constant. For example, of(true, false) gives r1_w0.
     */
    public static RW of(boolean r, boolean w) {
        if (r) {
            return w ? r1_w1 : r1_w0;
        }
        return w ? r0_w1 : r0_w0;
    }

}
