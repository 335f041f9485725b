/*
 * A comment object of the server, with no added members.
 */
package com.zalterix.model;

public abstract class Comment extends NVObject {
}
