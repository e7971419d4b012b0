package com.JalnoVo.Parole.shop;

import java.util.Arrays;
import java.util.List;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import core.app.hydrate.HostContext;

/**
 * The products file that the sync server hands out: the root of a ProductReader's store, listing
 * the products in order.
 */
public class ProductCatalog extends BaseStream {

    ProductEntry[] entries = new ProductEntry[0];

    public ProductCatalog(ObjectDomain domain) {
        super(domain, true);
    }

    protected ProductCatalog(Context3 context) {
        super(context, false);
    }

    public List<ProductEntry> getEntries() {
        return Arrays.asList(entries);
    }

    public void add(ProductEntry entry) {
        entries = Arrays.copyOf(entries, entries.length + 1);
        entries[entries.length - 1] = entry;
        touch();
    }

    /** The store the catalogue was read from; the reader closes it once done. */
    public HostContext getStorage() {
        return getDomain().getStore();
    }
}
