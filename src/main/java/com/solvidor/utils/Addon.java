/*
 * Data for one add-on with a pre-created params map. AddonInfo is an inner, non-static class, so
 * creating one needs an enclosing Addon instance.
 */
package com.solvidor.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Addon {
	public String addonName;
	public String id;
	public String enableState;
	public HashMap<String, Object> params=new HashMap<String, Object>();
	public class AddonInfo{
		public String name;
		public String id;
		public String logoUrl;
		public String color;
		public Bitmap image;
	}
}
