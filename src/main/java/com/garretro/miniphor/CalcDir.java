/*
 * Looks up small integers in a fixed four-level table indexed by set, offset, field-position
 * direction and eye, after first rewriting those indices according to mode and row. The single
 * method dir works in two steps. For near (NAH) or far (FERN) mode it adjusts feldlageRichtung,
 * auge and, in far mode only, offset, depending on whether the row is 0 and whether exactly one
 * type is used. It then reads the table. No state is changed, so calls may come in any order.
 */
package com.garretro.miniphor;

public class CalcDir {

    /**
     * These are the two mode values dir recognises; any other modus skips all index rewriting and
     * reads the table with the raw indices.
     */
    final static int NAH = 0;  // modus
    final static int FERN = 1; // modus
    static final int ANZAHL_VISEN = 8;
    static final int ANZAHL_SAETZE = 8;
    static final int ANZAHL_GRUPPE = 5;
    static final int ANZAHL_AUGEN = 3;
    /**
     * The maximum optotype count is tied to the group size, so both are 5.
     */
    static final int ANZAHL_OPTOTYPEN_MAX = ANZAHL_GRUPPE;
    static final int ANZAHL_DISTANZEN = 2;

    /**
     * The shape is 5 sets × 3 offsets × 8 directions × 5 eye entries, and every index must stay
     * inside these bounds after the rewriting in dir, or an ArrayIndexOutOfBoundsException is
     * thrown. Sets 0 and 1 hold identical values. Values range 0–3 in sets 0 and 1, 0–7 in set 2,
     * 0–6 in set 3 and 0–14 in set 4.
     */
    private static final int dir[][][][] = { // [satz][offset][feldlageRichtung][auge]
            {
                    {
                            { 1, 2, 3, 0, 3 },
                            { 1, 0, 3, 2, 1 },
                            { 1, 2, 3, 0, 2 },
                            { 0, 1, 2, 3, 0 },
                            { 3, 0, 2, 1, 3 },
                            { 0, 2, 1, 3, 0 },
                            { 2, 1, 3, 2, 0 },
                            { 0, 3, 2, 1, 3 } },
                    {
                            { 2, 3, 1, 0, 2 },
                            { 0, 3, 2, 1, 2 },
                            { 3, 0, 2, 1, 0 },
                            { 3, 2, 1, 3, 0 },
                            { 1, 0, 2, 1, 3 },
                            { 0, 3, 1, 0, 2 },
                            { 3, 0, 3, 1, 2 },
                            { 1, 2, 1, 3, 0 } },
                    {
                            { 2, 1, 0, 3, 1 },
                            { 3, 0, 1, 2, 0 },
                            { 0, 1, 0, 3, 2 },
                            { 2, 3, 1, 0, 1 },
                            { 2, 3, 0, 2, 1 },
                            { 0, 1, 2, 3, 1 },
                            { 3, 0, 2, 1, 3 },
                            { 1, 2, 0, 3, 2 } }
            },
            {
                    {
                            { 1, 2, 3, 0, 3 },
                            { 1, 0, 3, 2, 1 },
                            { 1, 2, 3, 0, 2 },
                            { 0, 1, 2, 3, 0 },
                            { 3, 0, 2, 1, 3 },
                            { 0, 2, 1, 3, 0 },
                            { 2, 1, 3, 2, 0 },
                            { 0, 3, 2, 1, 3 } },
                    {
                            { 2, 3, 1, 0, 2 },
                            { 0, 3, 2, 1, 2 },
                            { 3, 0, 2, 1, 0 },
                            { 3, 2, 1, 3, 0 },
                            { 1, 0, 2, 1, 3 },
                            { 0, 3, 1, 0, 2 },
                            { 3, 0, 3, 1, 2 },
                            { 1, 2, 1, 3, 0 } },
                    {
                            { 2, 1, 0, 3, 1 },
                            { 3, 0, 1, 2, 0 },
                            { 0, 1, 0, 3, 2 },
                            { 2, 3, 1, 0, 1 },
                            { 2, 3, 0, 2, 1 },
                            { 0, 1, 2, 3, 1 },
                            { 3, 0, 2, 1, 3 },
                            { 1, 2, 0, 3, 2 } }
            },
            {
                    {
                            { 5, 0, 1, 6, 2 },
                            { 2, 1, 7, 4, 3 },
                            { 0, 1, 5, 2, 4 },
                            { 2, 5, 3, 6, 0 },
                            { 4, 7, 3, 0, 2 },
                            { 0, 6, 3, 5, 7 },
                            { 6, 7, 2, 1, 4 },
                            { 4, 5, 7, 6, 0 } },
                    {
                            { 7, 4, 3, 2, 5 },
                            { 5, 2, 1, 0, 2 },
                            { 6, 3, 0, 5, 1 },
                            { 5, 0, 2, 3, 1 },
                            { 1, 2, 0, 7, 5 },
                            { 6, 7, 0, 3, 4 },
                            { 7, 2, 6, 5, 1 },
                            { 3, 0, 1, 4, 5 } },
                    {
                            { 1, 0, 5, 7, 4 },
                            { 3, 6, 2, 4, 0 },
                            { 5, 7, 0, 2, 1 },
                            { 2, 0, 3, 7, 4 },
                            { 4, 3, 0, 7, 6 },
                            { 7, 5, 3, 6, 0 },
                            { 3, 7, 7, 3, 0 },
                            { 4, 0, 6, 5, 6 } }
            },
            {
                    {
                            { 5, 3, 4, 1, 2 },
                            { 2, 5, 4, 3, 0 },
                            { 0, 2, 3, 4, 6 },
                            { 2, 5, 0, 3, 6 },
                            { 2, 4, 1, 6, 3 },
                            { 0, 1, 3, 4, 6 },
                            { 4, 5, 2, 3, 1 },
                            { 5, 4, 6, 2, 1 } },
                    {
                            { 0, 3, 6, 2, 5 },
                            { 1, 4, 6, 0, 5 },
                            { 1, 6, 0, 5, 2 },
                            { 4, 6, 2, 1, 0 },
                            { 6, 1, 5, 2, 0 },
                            { 5, 2, 0, 1, 3 },
                            { 5, 3, 4, 0, 6 },
                            { 6, 3, 5, 4, 2 } },
                    {
                            { 3, 2, 5, 4, 6 },
                            { 6, 0, 1, 3, 2 },
                            { 0, 5, 6, 3, 4 },
                            { 2, 1, 3, 0, 6 },
                            { 5, 0, 2, 1, 3 },
                            { 1, 6, 5, 2, 0 },
                            { 2, 3, 1, 0, 6 },
                            { 6, 4, 5, 2, 3 } }
            },
            {
                    {
                            { 7, 12, 10, 0, 5 },
                            { 0, 10, 8, 3, 11 },
                            { 12, 14, 2, 7, 1 },
                            { 4, 6, 3, 11, 9 },
                            { 10, 12, 7, 2, 13 },
                            { 5, 2, 0, 7, 12 },
                            { 4, 9, 10, 8, 2 },
                            { 11, 5, 9, 8, 13 } },
                    {
                            { 6, 3, 1, 4, 14 },
                            { 1, 9, 5, 6, 2 },
                            { 4, 0, 11, 13, 8 },
                            { 7, 1, 0, 5, 14 },
                            { 14, 6, 0, 11, 5 },
                            { 6, 3, 1, 4, 7 },
                            { 5, 6, 3, 13, 10 },
                            { 3, 7, 14, 0, 6 } },
                    {
                            { 11, 1, 3, 2, 6 },
                            { 10, 3, 13, 0, 5 },
                            { 11, 3, 6, 14, 7 },
                            { 1, 0, 5, 4, 9 },
                            { 9, 8, 12, 10, 3 },
                            { 10, 13, 9, 2, 7 },
                            { 6, 3, 1, 4, 11 },
                            { 12, 7, 0, 2, 5 } }
            }
    };

    /**
     * The parameters are passed by value, so the rewrites below affect only this lookup. It
     * expects satz 0..4, offset 0..2, feldlageRichtung 0..7 and auge 0..4; each transform maps
     * those ranges onto themselves.
     */
    static int dir(int modus, int satz, int anzTypen, int reihe, int offset, int feldlageRichtung, int auge) {
        if (modus == NAH) {
            if (reihe == 0) {
                if (anzTypen != 1) {
                    // Adding 11 and taking mod 8 rotates the direction forward by 3, for example 6
                    // → 17 → 1 and 0 → 3.
                    feldlageRichtung += 11;
                    feldlageRichtung %= 8;
                    // This mirrors the eye index within 0..4, so 0↔4 and 1↔3, while 2 stays 2.
                    auge = 4 - auge;
                }
            } else {
                if (anzTypen == 1) {
                    // This reverses the direction order, so 0 becomes 7 and 7 becomes 0.
                    feldlageRichtung = 7 - feldlageRichtung;
                } else {
                    feldlageRichtung += 11;
                    // Since % binds before -, this is 7 - (x % 8), a rotation by 3 followed by a
                    // reversal: 6 → 17 → 1 → 6, and 0 → 11 → 3 → 4.
                    feldlageRichtung = 7 - feldlageRichtung % 8;
                    auge = 4 - auge;
                }
            }
        } else if (modus == FERN) {
            if (reihe == 0) { // Reihe 0
                if (anzTypen == 1) {
                    auge = 4 - auge;
                } else {
                    // This rotates the direction forward by 2, for example 7 → 17 → 1.
                    feldlageRichtung += 10;
                    feldlageRichtung %= 8;
                }
                // In far mode, row 0 shifts the offset cyclically by one (0→1, 1→2, 2→0), and the
                // mod 3 keeps it inside the three offset planes.
                offset++;
                offset %= 3;
            } else {
                if (anzTypen == 1) {
                    feldlageRichtung = 7 - feldlageRichtung;
                    auge = 4 - auge;
                } else {
                    // This rotates forward by 1 and then reverses, for example 6 → 15 → 7 → 0.
                    feldlageRichtung += 9;
                    feldlageRichtung = 7 - feldlageRichtung % 8;
                }
                // Adding 2 mod 3 shifts the offset back by one: 0→2, 1→0, 2→1.
                offset += 2;
                offset %= 3;
            }
        }
        // Near mode and unknown modes reach this line with the offset unchanged.
        return dir[satz][offset][feldlageRichtung][auge];
    }
}
