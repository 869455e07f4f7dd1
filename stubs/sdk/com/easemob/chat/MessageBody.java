/*
 * Stand-in for the Easemob chat SDK's message body base class (the SDK can't be had here).
 */
package com.easemob.chat;

public abstract class MessageBody {
}
