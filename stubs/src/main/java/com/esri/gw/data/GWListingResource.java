// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): data bean.
package com.esri.gw.data;

public class GWListingResource {
    public static class Item {
        private String id;

        public String getId() {
            return id;
        }
    }

    private final Item item = new Item();

    public Item getItem() {
        return item;
    }
}
