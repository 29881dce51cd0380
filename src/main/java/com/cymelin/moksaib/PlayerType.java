/*
 * Only STREAM is defined, so the extra carries 0.
 */
package com.cymelin.moksaib;

/** How the audio service plays a track; the int extra PLAYER_TYPE carries its ordinal. */
public enum PlayerType {
    STREAM
}
