/*
 * Holds a friend's numeric id, a display name split at its first space into first and last parts,
 * and an optional picture drawable. Equality and hashing use only the id, and ordering uses only
 * the last name, so two different friends with the same last name compare as 0 while still being
 * unequal.
 */
package com.prirenex.prirenex.logic;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Represents a Facebook friend.
 */
public class Friend implements Serializable, Comparable<Friend> {
	private static final long serialVersionUID = 1L;
	
	private long id;
	private String firstName;
	private String lastName;
	public Drawable picture;

	public Friend(long id, String name) {
		this.id = id;
		// With no space i is -1, so first and last name both become the whole name; "Ann Lee Ray"
		// gives "Ann" and "Lee Ray".
		int i = name.indexOf(" ");
		firstName = i < 0 ? name : name.substring(0, i);
		lastName = name.substring(i + 1, name.length());
		
		// A name ending in a space, such as "Ann ", leaves an empty last name, which is replaced
		// by the whole name.
		if(lastName == null || lastName.length() == 0) {
			lastName = name;
		}
	}

	public long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id; equal ids still hash equally.
		return (int)id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Friend))
			return false;
		Friend other = (Friend) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return firstName + ":" + id;
	}

	@Override
	public int compareTo(Friend arg) {
		return lastName.compareTo(arg.lastName);
	}
	

}
