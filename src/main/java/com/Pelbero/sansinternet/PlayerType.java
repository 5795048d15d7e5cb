package com.Pelbero.sansinternet;

/** How the audio is played; sent as its ordinal in PLAYER_TYPE extras (0 = STREAM). */
public enum PlayerType {
    /**
     * Sent by ordinal, so STREAM must stay first and new constants go after it.
     */
    STREAM
}
