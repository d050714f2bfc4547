package net.melderio.djsoda;

/**
 * How the player gets a web track: STREAM plays it from the network.
 */
public enum PlayerType {
    STREAM
}
