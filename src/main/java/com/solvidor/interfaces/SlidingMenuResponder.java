/*
 * Switches sliding through two overloads, one taking an int touch mode and one a boolean.
 */
package com.solvidor.interfaces;

public interface SlidingMenuResponder {
	public void setSlidingEnabled(int touchModeAbove);
	public void setSlidingEnabled(boolean touchableEnabled);
}
