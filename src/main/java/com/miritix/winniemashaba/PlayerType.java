package com.miritix.winniemashaba;

/** How tracks are played: STREAM plays them from where they are. */
public enum PlayerType {
   STREAM
}
