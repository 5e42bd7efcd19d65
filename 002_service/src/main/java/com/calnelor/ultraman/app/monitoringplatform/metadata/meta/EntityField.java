package com.calnelor.ultraman.app.monitoringplatform.metadata.meta;

/**
 * A field of an entity in {@link EntityMeta}: its code is the lowerCamel field name (store key / column source).
 */
public final class EntityField {

    private final String code;

    EntityField(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
