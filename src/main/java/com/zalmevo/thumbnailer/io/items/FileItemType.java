/*
 * Enumerates the kinds of entry a listing can hold, local and MTP, each with an integer code from
 * customOrdinal; the codes run 0 to 19 in declaration order.
 */
package com.zalmevo.thumbnailer.io.items;

public enum FileItemType {
    UNKNOWN(0),
    ROOT(1),
    DIRECTORY(2),
    GOTOPARENT(3),
    CR2(4),
    NEF(5),
    JPG(6),
    ARW(7),
    PagePrev(8),
    PageNext(9),
    MTP_DEVICE(10),
    MTP_STORAGE(11),
    MTP_DIRECTORY(12),
    MTP_CR2(13),
    MTP_JPG(14),
    MTP_NEF(15),
    MTP_ARW(16),
    MTP_PagePrev(17),
    MTP_PageNext(18),
    MTP_GOTOPARENT(19)
    ;

    private int customOrdinal;

    private FileItemType(int value) {
        customOrdinal = value;
    }

    public int customOrdinal() {
        return customOrdinal;
    }
}
