package com.zalterix.model;

public class Comment extends NVObject {
    public String id;
    public String parentId;
    public String uid;
    public int status;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String parentId() {
        return parentId;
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
        return 2;
    }

    @Override
    public String objectTypeName() {
        return "comment";
    }

    @Override
    public String apiTypeName() {
        return objectTypeName();
    }
}
