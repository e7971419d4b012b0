package com.JalnoVo.Parole.shop;

/**
 * One product of the catalogue: its store id (sku) and its icon as image file bytes.
 */
public final class ProductEntry {

    String sku;
    byte[] icon;

    ProductEntry() {
    }

    public ProductEntry(String sku, byte[] icon) {
        this.sku = sku;
        this.icon = icon;
    }

    public String getSku() {
        return sku;
    }

    /** The icon's image bytes, null when the product has none. */
    public byte[] getIconBytes() {
        return icon;
    }
}
