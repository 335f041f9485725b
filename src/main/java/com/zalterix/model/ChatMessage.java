/*
 * A chat message object of the server, with no added members.
 */
package com.zalterix.model;

public abstract class ChatMessage extends NVObject {
}
