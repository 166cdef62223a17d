/*
 * Data for one category. The two-argument constructor sets only id, name and hasNext, leaving the
 * rest at their defaults. extraFieldsMap starts empty and maps group names to field lists, the
 * shape that GeneralUtil serialises.
 */
package com.solvidor.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Category {
	public String id;
	public String parentId;
	public String name;
	public String actualName;
	public boolean hasNext;
	public boolean hasPrice;
	public boolean isLastChild;
	public int totalItems;
	public int accessLevel;
	public byte[] categoryImage=null;
	public String categoryImageName;
	public HashMap<String, ArrayList<Field>> extraFieldsMap=new HashMap<String, ArrayList<Field>>();
	public String countryCode;
	public int drawableId;
	
	public Category(){
		
	}
	/**
	 * hasNext is unboxed into the primitive field, so passing null throws.
	 */
	public Category(String id, String name, Boolean hasNext) {
		this.id = id;
		this.name = name;
		this.hasNext = hasNext;
	}
}
