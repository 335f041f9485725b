package com.zalterix.util;

import static org.junit.Assert.*;

import com.zalterix.model.Blog;
import com.zalterix.model.Feed;
import com.zalterix.model.api.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JacksonUtilsTest {

    @Test
    public void readsNullOrBadInputAsNull() {
        assertNull(JacksonUtils.readAs(null, ApiResponse.class));
        assertNull(JacksonUtils.readAs("{bad", ApiResponse.class));
        assertNull(JacksonUtils.readUsing("{bad", new Feed.FeedDeserializer()));
    }

    @Test
    public void feedDeserializerGivesBackABlogAsABlog() {
        Blog blog = new Blog();
        blog.type = 5;
        blog.headlineStyle = new Feed.HeadlineStyle();
        blog.headlineStyle.layout = 2;
        Feed read = JacksonUtils.readUsing(JacksonUtils.writeAsString(blog), new Feed.FeedDeserializer());
        assertEquals(5, ((Blog) read).type);
        assertEquals(2, read.getHeadlineStyle().layout);
        assertEquals(Feed.class, JacksonUtils.readUsing(JacksonUtils.writeAsString(new Feed()), new Feed.FeedDeserializer()).getClass());
    }
}
