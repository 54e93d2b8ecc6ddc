package com.bean.matourna.ui.join_tourna;

/**
 * Body of request-join (tourna and player) and confirm-join (with the one-time code as well).
 */
public class JoinTournaOTPRequest {
    private int tourna_id;
    private int player_id;
    private String join_otp;

    public void setTourna_id(int tourna_id) {
        this.tourna_id = tourna_id;
    }

    public void setPlayer_id(int player_id) {
        this.player_id = player_id;
    }

    public void setJoin_otp(String join_otp) {
        this.join_otp = join_otp;
    }
}
