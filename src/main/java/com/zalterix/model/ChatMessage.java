package com.zalterix.model;

public class ChatMessage extends NVObject {
    public String id;
    public String threadId;
    public String uid;
    public int status;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String parentId() {
        return threadId;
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
        return 3;
    }

    @Override
    public String objectTypeName() {
        return "chat-message";
    }

    @Override
    public String apiTypeName() {
        return objectTypeName();
    }
}
