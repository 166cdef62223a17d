/*
 * Holds one keyword with a String value, an int value and an isString flag.
 */
package com.solvidor.utils;

public class SharedPrefsValue {

	public Boolean isString;
	public String keyWord, stringValue;
	public int integerValue;

	public SharedPrefsValue(Boolean isString, String keyWord,
			String stringValue, int integerValue) {
		this.isString = isString;
		this.keyWord = keyWord;
		this.stringValue = stringValue;
		this.integerValue = integerValue;
	}

	{
		// Runs before the constructor body, which then overwrites all three.
		isString = false;
		keyWord = null;
		stringValue = null;
	}

}
