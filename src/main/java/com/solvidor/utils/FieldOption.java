/*
 * A serialisable name-value option with an access level. The no-argument constructor leaves the
 * name and value null and access at 0.
 */
package com.solvidor.utils;

import java.io.Serializable;

public class FieldOption  implements Serializable{
	private static final long serialVersionUID = 5255456030093826429L;
	public String name;
	public int access;
	public String value;
	public FieldOption(String name, String value){
		this.name=name;
		this.value=value;
	}
	public FieldOption(){
		
	}
}
