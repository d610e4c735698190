/*
 * Holds an int of option bits; hasFlag needs every bit of its mask set, so with flags 5,
 * hasFlag(1) is true and hasFlag(3) is false.
 */
package prefs;

/**
 * An int of option bits.
 */
public class BitFlags {
    private int flags;

    public BitFlags(int flags) {
        this.flags = flags;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
