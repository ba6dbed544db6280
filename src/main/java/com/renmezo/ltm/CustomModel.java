package com.renmezo.ltm;

/**
 * One app of the apps list: title, description and the link that opens it.
 */
public class CustomModel {

	private String title;
	private String description;
	private String link;

	public CustomModel(String title, String description, String link) {
		this.title = title;
		this.description = description;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
