/*
 * Describes one form field: its type, title, default value and options, plus free parameter and
 * description maps. It is Serializable so that lists of fields can be turned into bytes by
 * GeneralUtil. The collections start empty.
 */
package com.solvidor.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Field  implements Serializable{
	private static final long serialVersionUID = 3601050008680520101L;
	public int searchable = 0;
	public int displayInfo = 1;
	public String fieldId;
	public int access;
	public String category;
	public String title;
	public String type;
	public String defaultValue;
	public String hint;
	public boolean isRequired;
	public ArrayList<FieldOption> fieldOptions = new ArrayList<FieldOption>();
	public HashMap<String, Object> fieldParams = new HashMap<String, Object>();
	public HashMap<String, String> fieldDescription = new HashMap<String, String>();

	/**
	 * Scans the options in order and returns the value of the first whose name equals the
	 * argument, so duplicate names resolve to the earliest one. It returns null when nothing
	 * matches or the list is empty.
	 */
	public String getFieldOptionValue(String fieldOptionName) {
		String fieldOptionValue = null;
		for (int i = 0; i < fieldOptions.size(); i++) {
			FieldOption fieldOption = fieldOptions.get(i);
			if (fieldOption.name.equals(fieldOptionName)) {
				fieldOptionValue = fieldOption.value;
				break;
			}
		}
		return fieldOptionValue;
	}

}
