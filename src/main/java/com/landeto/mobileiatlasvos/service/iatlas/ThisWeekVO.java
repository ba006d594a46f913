/*
 * Mutable bean grouping three lists of AssetVO under the keys game, read and word, with a getter
 * and setter for each list and a toString that prints all three.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

/**
 * Holds the This Week Asset list for each of the thisWeek asset types.  
 */
public class ThisWeekVO {

	/**
	 * Setters keep the caller's list reference without copying it, and a list that was never set
	 * stays null.
	 */
	List<AssetVO> game;
	List<AssetVO> read;
	List<AssetVO> word;

	public List<AssetVO> getRead() {
		return read;
	}

	public void setRead(List<AssetVO> read) {
		this.read = read;
	}

	public List<AssetVO> getGame() {
		return game;
	}

	public void setGame(List<AssetVO> game) {
		this.game = game;
	}

	public List<AssetVO> getWord() {
		return word;
	}

	public void setWord(List<AssetVO> word) {
		this.word = word;
	}

	@Override
	public String toString() {
		return "ThisWeekVO [read=" + read + ", game=" + game + ", word=" + word
				+ "]";
	}

}
