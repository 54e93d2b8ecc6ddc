/*
 * Adapts a list of chat messages to a RecyclerView, with each row a single TextView whose
 * alignment shows whether the user sent it. The adapter keeps the caller's list reference rather
 * than a copy, so changes to that list appear only after the caller notifies the adapter.
 */
package com.bean.matourna.ui.chat;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bean.matourna.R;

import java.util.List;

/**
 * One row a message; the user's own messages stand on the right, the others on the left.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    private final List<ChatMessage> chatMessages;

    public ChatAdapter(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires item_chat_message's root to be a TextView; the holder then uses that
        // view as the whole row.
        TextView view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        ChatMessage message = chatMessages.get(position);
        holder.content.setText(message.getContent());
        // Gravity is set on every bind, because a recycled holder keeps the previous message's
        // alignment.
        holder.content.setGravity(message.isUser() ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView content;

        MessageViewHolder(TextView content) {
            super(content);
            this.content = content;
        }
    }
}
