/*
 * One chat entry decoded by Gson from server JSON, plus an isUser flag the fragment sets to mark
 * the user's own messages.
 */
package com.bean.matourna.ui.chat;

public class ChatMessage {
    /**
     * Field names are the JSON keys Gson matches, including _id and __v.
     */
    String _id;
    String roomId;
    String username;
    int userID;
    String content;
    String createdAt;
    String updatedAt;
    int __v;
    int id;
    boolean isUser;

    // Constructor
    public ChatMessage(String content, boolean isUser) {
        this.content = content;
        this.isUser = isUser;
    }

    public int getUserID() {
        return userID;
    }

    public String getContent() {
        return content;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public boolean isUser() {
        return isUser;
    }
}
