package com.fh.crococryptmirror.ui;

public enum MENU {
	start, intro, container, containerempty, about; // each needs a matching MENU_ entry in T
	
	/**
	 * valueOf throws when the matching T constant is missing, so MENU cannot initialize.
	 */
	private T content = T.valueOf(MENUS+name());
	
	public T getContent () {
		return content;
	}
	
	public String load () {
		return getContent().val();
	}	
	
	public static final String MENUS = "MENU_";
}
