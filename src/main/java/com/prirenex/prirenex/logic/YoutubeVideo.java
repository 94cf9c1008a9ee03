/*
 * Plain holder of one video's listing fields, each set separately through its own setter; nothing
 * is checked, so any field stays null until it is set.
 */
package com.prirenex.prirenex.logic;

/**
 * A published video on YouTube, as listed by the watch screen.
 */
public class YoutubeVideo {
	private String url;
	private String title;
	/**
	 * Kept as the text it was given; no date parsing or formatting happens here.
	 */
	private String date;
	private String category;
	private String avatar_url;
	private String username;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
