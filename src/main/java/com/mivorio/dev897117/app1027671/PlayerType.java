/*
 * A single-valued enum, so every switch over it takes the STREAM branch.
 */
package com.mivorio.dev897117.app1027671;

/** How the audio service plays tracks: it streams them through the platform media player. */
public enum PlayerType {
    STREAM
}
