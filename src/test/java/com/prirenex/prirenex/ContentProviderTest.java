/*
 * Checks that VideoContentProvider answers through the app's ContentResolver, on the URIs the test
 * reaches it by. One test stores a partner row and then a video row that refers to it, and reads
 * the video back through the URI that insert returned. The other expects an
 * IllegalArgumentException when it deletes on the user URI.
 */
package com.prirenex.prirenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prirenex.prirenex.contentprovider.VideoContentProvider;
import com.prirenex.prirenex.host.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J45: the app's local store through the ContentResolver, as the manifest registers it. */
@RunWith(AppRunner.class)
public class ContentProviderTest {

	@Test
	public void storesAProjectAndReturnsItWithItsPartner() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues partner = new ContentValues();
		partner.put(VideoContentProvider.KEY_PARTNER_ID, "7");
		partner.put(VideoContentProvider.KEY_PARTNER_NAME, "Garden Co");
		// The partner goes in first, under its id 7, so that the video row stored next can refer
		// to it by KEY_PARTNER_FOREIGN_ID.
		resolver.insert(Uri.withAppendedPath(VideoContentProvider.PARTNER_URI, "7"), partner);

		ContentValues video = new ContentValues();
		video.put(VideoContentProvider.KEY_ID, "42");
		video.put(VideoContentProvider.KEY_TOPIC_NAME, "Repot a cactus");
		video.put(VideoContentProvider.KEY_PARTNER_FOREIGN_ID, "7");
		Uri row = resolver.insert(VideoContentProvider.VIDEO_URI, video);
		// the row's item URI, which finds it
		assertEquals(Uri.withAppendedPath(VideoContentProvider.VIDEO_URI, "42"), row);

		// The query on the video's own URI also yields KEY_PARTNER_NAME, which only the partner
		// row held, so the provider returns the two rows joined.
		Cursor c = resolver.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Repot a cactus", c.getString(c.getColumnIndex(VideoContentProvider.KEY_TOPIC_NAME)));
		assertEquals("Garden Co", c.getString(c.getColumnIndex(VideoContentProvider.KEY_PARTNER_NAME)));
		c.close();
	}

	@Test
	public void refusesAUriItDoesNotServe() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try {
			// The check looks at the exception's message, so that any other
			// IllegalArgumentException does not pass for the refusal.
			resolver.delete(VideoContentProvider.USER_URI, null, null);
			fail("user rows cannot be deleted");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("Unsupported URI"));
		}
	}
}
