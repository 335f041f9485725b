/*
 * A shared file object of the server, with no added members.
 */
package com.zalterix.model;

public abstract class SharedFile extends NVObject {
}
