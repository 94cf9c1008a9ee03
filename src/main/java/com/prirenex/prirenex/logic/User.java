/*
 * Holds one user's account and profile data and copies it to and from the user table of a content
 * provider, with rows keyed by the integer id in the userId column. The full constructor turns the
 * literal "null" in the name and address fields into empty strings and works out profileComplete
 * from them. saveToContentProvider writes the fields by updating the matching row, or inserting
 * one when no row was updated. readFromProvider queries that row, and getUserFromCursor rebuilds a
 * User from columns in a fixed order. loadLocalDatafields refreshes only the three locally stored
 * values on an existing instance.
 */
package com.prirenex.prirenex.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;

import java.io.Serializable;

/**
 * Identity rests on id alone: equals and hashCode both ignore every other field.
 */
public class User implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int id;
    private float avgVideoRating;
    private String city;
    private boolean confirmed;
    private String country;
    private float earnings;
    private boolean fbConnected;
    private String fbMail;
    private String firstName;
    private String lastName;
    private String mail;
    private String paypalMail;
    private String profilePicture;
	private int state;
	private String renewalToken;
	private String street;
	private String zipcode;
    
	/**
	 * profileComplete is worked out only by the constructor; the field setters do not update it,
	 * so it can go stale until setProfileComplete is called or the object is rebuilt.
	 */
	private boolean profileComplete;
	/**
	 * These three values are persisted alongside the profile but are not parameters of the shorter
	 * constructor, which leaves them at true, 0 and true.
	 */
	private boolean firstCategoriesCall = true;
	private int claimedTopics;
	private boolean firstFbInviteCall = true;
    
    public User() {}
    
    public User(int id, float avgVideoRating, String city, boolean confirmed,
			String country, float earnings, boolean fbConnected, String fbMail,
			String firstName, String lastName, String mail, String paypalMail,
			String profilePicture, int state,
			String renewalToken, String street, String zipcode) {
		super();
		this.id = id;
		this.avgVideoRating = avgVideoRating;
		// the literal string "null" stands for an unset value
		this.city = city.equals("null") ? "" : city;
		this.confirmed = confirmed;
		// country, mail and the other fields not checked against "null" are stored exactly as
		// passed.
		this.country = country;
		this.earnings = earnings;
		this.fbConnected = fbConnected;
		this.fbMail = fbMail;
		// city, firstName, lastName, street and zipcode must not be null, because equals is called
		// on each of them.
		this.firstName = firstName.equals("null") ? "" : firstName;
		this.lastName = lastName.equals("null") ? "" : lastName;
		this.mail = mail;
		this.paypalMail = paypalMail;
		this.profilePicture = profilePicture;
		this.state = state;
		this.renewalToken = renewalToken;
		this.street = street.equals("null") ? "" : street;
		this.zipcode = zipcode.equals("null") ? "" : zipcode;
		this.avgVideoRating = avgVideoRating;
		// True only when all five normalized fields are non-empty; for example, street passed as
		// "null" becomes "" and makes this false.
		profileComplete = !this.firstName.isEmpty() && !this.lastName.isEmpty() && !this.street.isEmpty() && !this.zipcode.isEmpty() && !this.city.isEmpty();
	}
    
    public User(int id, float avgVideoRating, String city, boolean confirmed,
			String country, float earnings, boolean fbConnected, String fbMail,
			String firstName, String lastName, String mail, String paypalMail,
			String profilePicture, int state,
			String renewalToken, String street, String zipcode,
			boolean firstCategoriesCall, boolean firstFbInviteCall, int claimedTopics) {
		// Delegating first runs the normalization and the profileComplete check, then overwrites
		// the three local values with the ones supplied.
		this(id, avgVideoRating, city, confirmed,
				country, earnings, fbConnected, fbMail,
				firstName, lastName, mail, paypalMail,
				profilePicture, state,
				renewalToken, street, zipcode);
		this.firstCategoriesCall = firstCategoriesCall;
		this.claimedTopics = claimedTopics;
		this.firstFbInviteCall = firstFbInviteCall;
	}
    
	@Override
	public String toString() {
		return "User [name=" + firstName + "]";
	}

	@Override
	public int hashCode(){
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a plain User with the same id.
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	/**
	 * Rebuilding through the constructor recomputes profileComplete from the current name and
	 * address fields, so a value set with setProfileComplete is not carried over.
	 */
	@Override
	public User clone(){
		return new User(this.id, this.avgVideoRating, this.city, 
				this.confirmed, this.country, this.earnings, 
				this.fbConnected, this.fbMail, this.firstName, 
				this.lastName, this.mail, this.paypalMail, this.profilePicture,
				this.state, this.renewalToken, this.street, this.zipcode,
				this.firstCategoriesCall, this.firstFbInviteCall, this.claimedTopics);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getAvgVideoRating() {
		return avgVideoRating;
	}

	public void setAvgVideoRating(float avgVideoRating) {
		this.avgVideoRating = avgVideoRating;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public float getEarnings() {
		return earnings;
	}

	public void setEarnings(float earnings) {
		this.earnings = earnings;
	}

	public boolean isFbConnected() {
		return fbConnected;
	}

	public void setFbConnected(boolean fbConnected) {
		this.fbConnected = fbConnected;
	}

	public String getFbMail() {
		return fbMail;
	}

	public void setFbMail(String fbMail) {
		this.fbMail = fbMail;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPaypalMail() {
		return paypalMail;
	}

	public void setPaypalMail(String paypalMail) {
		this.paypalMail = paypalMail;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRenewalToken() {
		return renewalToken;
	}

	public void setRenewalToken(String renewalToken) {
		this.renewalToken = renewalToken;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipCode(String zipcode) {
		this.zipcode = zipcode;
	}

	public boolean isProfileComplete() {
		return profileComplete;
	}

	public void setProfileComplete(boolean profileComplete) {
		this.profileComplete = profileComplete;
	}
	
	/**
	 * Every field except profileComplete is written. The result is true when an existing row was
	 * updated or an insert returned a Uri, and false otherwise.
	 */
	public boolean saveToContentProvider(ContentResolver cr){
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put("userId", id);
		values.put("avgVideoRating", avgVideoRating);
		values.put("city", city);
		// Booleans are stored as the text "true" or "false", which is the form getUserFromCursor
		// and loadLocalDatafields parse back with Boolean.valueOf.
		values.put("confirmed", String.valueOf(confirmed));
		values.put("country", country);
		values.put("earnings", earnings);
		values.put("fbConnected", String.valueOf(fbConnected));
		values.put("fbMail", fbMail);
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("mail", mail);
		values.put("paypalMail", paypalMail);
		values.put("profilePicture", profilePicture);
		values.put("state", state);
		values.put("renewalToken", renewalToken);
		values.put("street", street);
		values.put("zipcode", zipcode);
		
		values.put("firstCategoriesCall", String.valueOf(firstCategoriesCall));
		values.put("firstFbInviteCall", String.valueOf(firstFbInviteCall));
		values.put("claimedTopics", claimedTopics);
		
		// The id is matched as a quoted string; id 42 gives userId = '42'.
		String selection = "userId = '" + id + "'";
		try{
			// An update count of zero means no row exists for this id yet, so the same values are
			// inserted to create it.
			if(cr.update(VideoContentProvider.USER_URI, values, selection, null) == 0){
				Uri tmp  = cr.insert(VideoContentProvider.USER_URI, values);
				if(tmp != null){
					result = true;
				}
			} else {
				result = true;
			}
		} catch(Exception e){
			Log.e("User", "saving " + id + " failed." + "MSG:" + e.getMessage());
		}
		  
		return result;
	}
	
	
	/**
	 * Runs the same update-then-insert as the instance method, but with caller-built values, so
	 * only the columns present in values are written.
	 */
	public static boolean saveToContentProvider(ContentResolver cr, int id, ContentValues values){
		boolean result = false;
		String selection = "userId = '" + id + "'";
		try{
			if(cr.update(VideoContentProvider.USER_URI, values, selection, null) == 0){
				Uri tmp  = cr.insert(VideoContentProvider.USER_URI, values);
				if(tmp != null){
					result = true;
				}
			} else {
				result = true;
			}
		} catch(Exception e){
			Log.e("User", "saving " + id + " failed." + "MSG:" + e.getMessage());
		}
		  
		return result;
	}

	/**
	 * If no row exists, the fields fall back to true, true and 0, the same values a freshly built
	 * User gets.
	 */
	public void loadLocalDatafields(ContentResolver cr){
		Cursor c = User.readFromProvider(cr, this.id, "firstCategoriesCall", "firstFbInviteCall", "claimedTopics");
		boolean tmpFirstCatCall = true;
		boolean tmpFirstFBCall = true;
		int tmpClaimedTopics = 0;
		
		if(c.moveToFirst()){
			// The break makes this loop read only the first row, like a single if.
			while (!c.isAfterLast()) {
				// Column indexes 0 to 2 follow the order of the names passed to readFromProvider
				// above.
				tmpFirstCatCall = Boolean.valueOf(c.getString(0));
				tmpFirstFBCall = Boolean.valueOf(c.getString(1));
				tmpClaimedTopics = c.getInt(2);
				break;
			}
		}
		c.close();
		// The fields are assigned only after the cursor is closed, so the object receives either
		// the row's values or the defaults, never a mix.
		this.firstCategoriesCall = tmpFirstCatCall;
		this.firstFbInviteCall = tmpFirstFBCall;
		this.claimedTopics = tmpClaimedTopics;
	}
	
	/**
	 * Returns an open cursor with columns in the order of fields; the caller must close it.
	 */
	public static Cursor readFromProvider(ContentResolver cr,int id, String... fields){	
		Cursor c = null;
		String selection = "userId = '" + id + "'";
		c = cr.query(VideoContentProvider.USER_URI, fields, selection, null, null);
		return c;
	}
	
	public static User readFromProvider(ContentResolver cr, int id){
		User user;
		Cursor c = null;
		// The order of this projection fixes the column indexes that getUserFromCursor reads, so
		// the two must be changed together.
		String[] projection = {"userId", "avgVideoRating",
				"city", "confirmed", "country",
				"earnings", "fbConnected", "fbMail",
				"firstName", "lastName", "mail",
				"paypalMail", "profilePicture", "state",
				"renewalToken", "street", "zipcode",
				"firstCategoriesCall", "firstFbInviteCall", "claimedTopics"};
		String selection = "userId = '" + id + "'";
		c = cr.query(VideoContentProvider.USER_URI, projection, selection, null, null);
		try {
			user = getUserFromCursor(c, id);
		} finally {
			c.close();
		}
		// Null when no row has this id.
		return user;
	}
	
	/**
	 * Rewinds to the first row and scans until column 0 equals id, so the cursor's earlier
	 * position does not matter. Returns null for an empty cursor or when no row matches.
	 */
	public static User getUserFromCursor(Cursor c, int id) {
		User tmpUser = null;
		c.moveToFirst();
		
		while (!c.isAfterLast()) {
			int curId = c.getInt(0);
			if(curId == id){
				float avgVideoRating = c.getFloat(1);
				String city = c.getString(2);
				// Boolean.valueOf yields true only for "true" in any letter case; any other text,
				// including null, gives false.
				boolean confirmed = Boolean.valueOf(c.getString(3));
				String country = c.getString(4);
				float earnings = c.getFloat(5);
				boolean fbConnected = Boolean.valueOf(c.getString(6));
				String fbMail = c.getString(7);
				String firstName = c.getString(8);
				String lastName = c.getString(9);
				String mail = c.getString(10);
				String paypalMail = c.getString(11);
				String profilePicture = c.getString(12);
				int state = c.getInt(13);
				String renewalToken = c.getString(14);
				String street = c.getString(15);
				String zipCode = c.getString(16);
				
				boolean firstCategoriesCall = Boolean.valueOf(c.getString(17));
				boolean firstFbInviteCall = Boolean.valueOf(c.getString(18));
				int claimedTopics = c.getInt(19);

				
				// Going through the constructor applies the same "null" normalization and
				// profileComplete check as data built elsewhere.
				tmpUser = new User(curId, avgVideoRating, city, 
						confirmed, country, earnings, 
						fbConnected, fbMail, firstName, 
						lastName, mail, paypalMail, profilePicture,
						state, renewalToken, street, zipCode, 
						firstCategoriesCall, firstFbInviteCall,
						claimedTopics);
				break;
				}
			
			// Only rows with a different id reach here; a match leaves the loop through the break.
			c.moveToNext();
		}
		return tmpUser;
	}
}
