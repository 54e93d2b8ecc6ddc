package com.bean.matourna.ui.chat;

import androidx.lifecycle.ViewModel;

/**
 * The channel that ChatFragment opens, set by whoever opens a chat.
 */
public class ChatViewModel extends ViewModel {

    private String channelType;
    private int channelID;

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public int getChannelID() {
        return channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }
}
