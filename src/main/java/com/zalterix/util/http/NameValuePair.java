/*
 * An immutable name and value pair; ApiService makes one per header value, so a header with two
 * values gives two pairs.
 */
package com.zalterix.util.http;

public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
