/*
 * Checks how items order by upload date when the date is missing, and that an item list finds an
 * item by its id.
 */
package com.esri.mcs.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ItemTest {

    @Test
    void itemsWithoutDateSortAfterDatedOnesBothWays() {
        Item dated = new Item("a");
        dated.setPackageUploadedDate(new Date(1000));
        Item undated = new Item("b");
        // Only the sign of compareTo is fixed, so signum is used: a dated item sorts before an
        // undated one, and the reverse comparison gives the opposite sign.
        assertEquals(-1, Integer.signum(dated.compareTo(undated)));
        assertEquals(1, Integer.signum(undated.compareTo(dated)));
        // Two undated items compare as equal even though their ids differ.
        assertEquals(0, undated.compareTo(new Item("c")));
    }

    @Test
    void itemsContainsAnItemWithTheSameId() {
        // The lookup uses a different Item object with the same id "a", so contains must match by
        // id rather than by identity; the first argument of the Items constructor is null here.
        assertTrue(new Items(null, List.of(new Item("a"))).contains(new Item("a")));
    }
}
