/*
 * Has only STREAM, whose ordinal is 0.
 */
package com.teldeto.btsnewsongsfakelove;

/**	How the audio service plays: the extra PLAYER_TYPE holds its ordinal.	*/
public enum PlayerType {
	STREAM
}
