package com.brivafen.zhihu;

/**
 * These keys are stored or sent as plain strings, so renaming a value breaks any data already
 * using it.
 */
public class Constant {

    //new friends
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    //group message
    public static final String GROUP_USERNAME = "item_groups";

    /**
     * message attribute for video call
     */
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    /**
     * message attribute for voice call
     */
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    
    public static final String ACCOUNT_REMOVED = "account_removed";
}
