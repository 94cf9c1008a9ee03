package com.prirenex.prirenex.logic;

import java.io.Serializable;

/**
 * A video category as the server lists it. Serializable, so it can travel as an intent extra.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int priority;
	private String hexColor;
	private String iconURL;

	/**
	 * The icon URL is kept as the server sends it, without a scheme.
	 */
	public Category(int id, String name, int priority, String hexColor, String iconURL) {
		this.id = id;
		this.name = name;
		this.priority = priority;
		this.hexColor = hexColor;
		this.iconURL = iconURL;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}
}
