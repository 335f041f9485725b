/*
 * Models a community feed item with its ids, counts, status and headline layout style. It fills in
 * the NVObject accessors, and the type name "feed" doubles as its API name. objectType is written
 * to JSON, and FeedDeserializer reads that value back to choose between Feed and Blog.
 */
package com.zalterix.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.util.JacksonUtils;

import java.io.IOException;

/**
 * An item of a community feed. Its JSON carries "objectType", so FeedDeserializer can give back a
 * Blog for a Blog.
 */
public class Feed extends NVObject {
    public static final int OBJECT_TYPE_FEED = 0;

    public String id;
    public String uid;
    public int ndcId;
    public int status;
    public int votesCount;
    public int commentsCount;
    public HeadlineStyle headlineStyle;

    public static class HeadlineStyle {
        public int layout;
    }

    public HeadlineStyle getHeadlineStyle() {
        return headlineStyle;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String parentId() {
        return null;
    }

    @Override
    public String uid() {
        return uid;
    }

    @Override
    public int status() {
        return status;
    }

    /**
     * Writing objectType into the JSON is what lets FeedDeserializer tell the types apart when the
     * JSON is read back.
     */
    @JsonProperty("objectType")
    @Override
    public int objectType() {
        return OBJECT_TYPE_FEED;
    }

    @Override
    public String objectTypeName() {
        return "feed";
    }

    @Override
    public String apiTypeName() {
        return objectTypeName();
    }

    /**
     * Reads a Feed's JSON as a Blog when its objectType is the Blog's, else as a Feed.
     */
    public static class FeedDeserializer extends JsonDeserializer<Feed> {
        @Override
        public Feed deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole object is read into a tree first so that objectType can be checked before
            // choosing a class.
            JsonNode node = p.readValueAsTree();
            // A missing or non-numeric objectType reads as 0 and gives a Feed. Only a value of 1
            // gives a Blog.
            Class<? extends Feed> clz = node.path("objectType").asInt(OBJECT_TYPE_FEED) == Blog.OBJECT_TYPE_BLOG ? Blog.class : Feed.class;
            return JacksonUtils.mapper.treeToValue(node, clz);
        }
    }
}
