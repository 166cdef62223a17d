/*
 * Plain holder for a profile's name, address and email Strings.
 */
package com.solvidor.utils;

public class Profile {

	public String name, address, email;
}
