/*
 * Stores distinct non-null objects in an open-addressing table with linear probing. The table size
 * is a power of two, so a slot index is the mixed hash masked with size minus one. add doubles the
 * table once size reaches three quarters of its length. shiftBack removes the entry at a slot and
 * pulls later entries of the same probe run back into the gap. A null slot marks an empty place.
 */
package app.util.hash;

public final class ObjectHashSet<T> {

    public int mask;
    public int size;
    public T[] table;
    public int threshold;

    public ObjectHashSet() {
        // numberOfLeadingZeros(15) is 28, so n is 1 << 4 = 16. That gives mask 15 and threshold
        // 12.
        int n = 1 << (32 - Integer.numberOfLeadingZeros(15));

        this.mask = n - 1;
        this.threshold = (int) (n * 0.75f);
        this.table = (T[]) new Object[n];
    }

    public boolean add(T key) {
        T[] tab = this.table;
        int mask = this.mask;
        // key.hashCode() is called directly, so key must be non-null. A null key could not be
        // stored anyway, because null marks an empty slot.
        int pos = hash(key.hashCode()) & mask;
        T current = tab[pos];
        if (current != null) {
            if (current.equals(key)) {
                return false;
            } else {
                do {
                    // Linear probe
                    pos = (pos + 1) & mask;
                    current = tab[pos];

                    if (current == null) {
                        break;
                    }
                } while (!current.equals(key));

                if (current != null) {
                    return false;
                }
            }
        }

        tab[pos] = key;

        int size = ++this.size;
        // Example: the 12th add into a 16-slot table reaches threshold 12, so the table grows to
        // 32 with threshold 24.
        if (size >= this.threshold) {
            tab = this.table;
            int n = tab.length;
            int newN = n << 1;
            int newMask = newN - 1;
            T[] newTab = (T[]) new Object[newN];

            int j = size;

            // Scans the old table downward from its end, skipping empty slots, and stops after
            // exactly size entries have been reinserted.
            while (j-- != 0) {
                while (tab[--n] == null);

                if (newTab[pos = hash(tab[n].hashCode()) & newMask] != null) {
                    while (newTab[pos = (pos + 1) & newMask] != null);
                }

                newTab[pos] = tab[n];
            }

            this.mask = newMask;
            this.threshold = (int) (newN * 0.75f);
            this.table = newTab;
        }
        return true;
    }

    public static int hash(int k) {
        // Multiplies to spread the bits, then XORs the high half into the low half, so masking the
        // low bits still depends on the whole hashCode.
        int h = k * -1640531527;
        return h ^ (h >>> 16);
    }

    /**
     * Removes the entry at pos; mask is array.length - 1. Later entries of the same probe
     * run are shifted back so every key stays reachable from its home slot. Always returns true.
     */
    public boolean shiftBack(int pos, T[] array, int mask) {
        --this.size;
        int last, slot;
        T curr;
        while (true) {
            pos = (last = pos) + 1;
            while (true) {
                pos &= mask;
                if ((curr = array[pos]) == null) {
                    // The first empty slot ends the probe run, so the current hole is cleared and
                    // removal is done.
                    array[last] = null;
                    return true;
                }

                slot = hash(curr.hashCode()) & mask;
                // Move the entry back only if its home slot is not between the freed slot and its position
                if (last <= pos ? last >= slot || slot > pos : last >= slot && slot > pos) {
                    break;
                }

                ++pos;
            }

            // Moves the entry into the hole. Its old slot becomes the new hole, and the outer loop
            // continues scanning from there.
            array[last] = curr;
        }
    }
}
