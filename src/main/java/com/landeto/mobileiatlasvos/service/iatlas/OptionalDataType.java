package com.landeto.mobileiatlasvos.service.iatlas;

/**
 *
 * This enumeration controls optional data that will be returned with the pathways and user assets.
 * 
 *         The enum has these constant values:
 *         <ul>
 *         <li>ASSIGNMENTS("assignments")
 *         <li>CHAPTERS("chapters")
 *         <li>CLASSES("classes")
 *         <li>EVENTS("events")
 *         <li>GAME("game")
 *         <li>LESSONS("lessons")
 *         <li>LIBRARIES("libraries")
 *         <li>READ("read")
 *         <li>RESOURCES("resources")
 *         <li>SYLLABI("syllabi")
 *         <li>USERS("users")
 *         <li>WORD("word")
 *         </ul>
 * 
 */
public enum OptionalDataType {
	/**
	 * {@link Assignment} assets
	 */
	ASSIGNMENTS("assignments"),
	/**
	 * {@link Chapter} assets
	 */
	CHAPTERS("chapters"),
	/**
	 * {@link ClassVO} assets
	 */
	CLASSES("classes"),
	/**
	 * {@link Event} assets
	 */
	EVENTS("events"),
	/**
	 * {@link Game} assets
	 */
	GAME("game"),
	/**
	 * {@link Lesson} assets
	 */
	LESSONS("lessons"),
	/**
	 * {@link Library} assets
	 */
	LIBRARIES("libraries"),
	/**
	 * {@link Read} assets
	 */
	READ("read"),
	/**
	 * {@link Resource} assets
	 */
	RESOURCES("resources"),
	/**
	 * {@link Syllabus} assets
	 */
	SYLLABI("syllabi"),
	/**
	 * {@link User} assets
	 */
	USERS("users"),
	/**
	 * {@link Word} assets
	 */
	WORD("word");

	/**
	 * This is the lowercase token that the REST interface uses for the constant. It is not always
	 * the constant's name: GAME maps to "game" and WORD maps to "word", both singular.
	 */
	private String keywordREST;

	private OptionalDataType(String keywordREST) {
		this.keywordREST = keywordREST;
	}

	/**
	 * @return the keywordREST
	 */
	public String getKeywordREST() {
		return keywordREST;
	}

	/**
	 * The match ignores case, so "Game" and "GAME" both resolve to GAME. A null or unmatched
	 * keyword raises IllegalArgumentException. This method never returns null.
	 */
	public static OptionalDataType fromREST(String keywordREST) {
		for (OptionalDataType value : values()) {
			if (value.getKeywordREST().equalsIgnoreCase(keywordREST)) {
				return value;
			}
		}
		String m = "Invalid REST keyword " + keywordREST;
		throw new IllegalArgumentException(m);
	}
}
