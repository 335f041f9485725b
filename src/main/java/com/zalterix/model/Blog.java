/*
 * A feed item that is a blog post; its object type 1 lets FeedDeserializer pick this class.
 */
package com.zalterix.model;

public class Blog extends Feed {
    public static final int OBJECT_TYPE_BLOG = 1;

    /**
     * The kind of blog post.
     */
    public int type;

    @Override
    public int objectType() {
        return OBJECT_TYPE_BLOG;
    }

    @Override
    public String objectTypeName() {
        return "blog";
    }
}
