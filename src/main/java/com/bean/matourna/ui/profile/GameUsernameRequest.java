package com.bean.matourna.ui.profile;

/**
 * Body of user-game-ratings/create: the player's username in one game.
 */
public class GameUsernameRequest {
    private int player_id;
    private int game_id;
    private String username;

    public void setPlayer_id(int player_id) {
        this.player_id = player_id;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
