package com.JalnoVo.Parole.shop;

import java.io.IOException;

import app.hydrate.BaseStream;
import app.hydrate.ObjectDomain;
import core.app.hydrate.HostContext;
import core.app.hydrate.RegistryBuilder;
import core.app.hydrate.TypeRegistry;

/**
 * The domain of a products file: its root is the ProductCatalog.
 */
public class ProductReader extends ObjectDomain {

    private static final TypeRegistry registry;

    static {
        RegistryBuilder builder = new RegistryBuilder();
        builder.typeId = 567496;
        builder.register(ProductCatalog.class, 1);
        builder.register(ProductEntry.class, 2);
        registry = new TypeRegistry(builder);
    }

    public ProductReader(HostContext store) throws IOException {
        super(store);
    }

    @Override
    protected TypeRegistry createHydrators(RegistryBuilder builder) {
        return registry;
    }

    @Override
    protected BaseStream createRoot() {
        return new ProductCatalog(this);
    }

    /** The catalogue of the reader's file; an empty file gives an empty catalogue. */
    public static ProductCatalog read(ProductReader reader) {
        return reader == null ? null : (ProductCatalog) reader.getRoot();
    }
}
