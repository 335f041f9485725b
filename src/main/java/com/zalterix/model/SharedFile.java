package com.zalterix.model;

public class SharedFile extends NVObject {
    public String id;
    public String folderId;
    public String uid;
    public int status;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String parentId() {
        return folderId;
    }

    @Override
    public String uid() {
        return uid;
    }

    @Override
    public int status() {
        return status;
    }

    @Override
    public int objectType() {
        return 4;
    }

    @Override
    public String objectTypeName() {
        return "shared-file";
    }

    @Override
    public String apiTypeName() {
        return objectTypeName();
    }
}
