/*
 * The shared accessors of every server object, which list and logging code use without knowing the
 * concrete type.
 */
package com.zalterix.model;

/**
 * An object of the app's server, named by its id, its parent's id, its owner's uid and its type.
 */
public abstract class NVObject {
    public abstract String id();

    public abstract String parentId();

    public abstract String uid();

    public abstract int status();

    public abstract int objectType();

    public abstract String objectTypeName();

    public abstract String apiTypeName();
}
