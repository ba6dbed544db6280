package com.renmezo.ltm;

/**
 * One row of the status side list: its title and icon.
 */
public class ListItems {

	private String title;
	private int icon;

	public ListItems(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
