// Replacement for the app's backend, which can't be had: the catalogue (categories, partners,
// topics, YouTube entries) it serves, read from the plain data file stubs/server/catalogue.tsv.
package replacement.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fixed part of the backend's data. One tab-separated record a line, the first field names
 * its kind; the header of catalogue.tsv lists the fields of each kind.
 */
public class Catalogue {

	public static class Category {
		public int id;
		public String name;
		public int priority;
		public String hexColor;
		public String info;
	}

	public static class Partner {
		public int id;
		public String name;
	}

	public static class Topic {
		public int id;
		public int categoryId;
		public String subcategory;
		public String name;
		/** Payouts in cents. */
		public int payoutMin, payoutMax;
		/** Time a claim may take, in hours. */
		public int durationHours;
		/** How many videos of this topic are wanted in all. */
		public int items;
		/** null when no partner orders the topic. */
		public Partner partner;
		public String tags;
		public String description;
	}

	public static class YoutubeEntry {
		public String url;
		public String date;
		public String topic;
		public String category;
		public String userName;
		public int score;
	}

	public final Map<Integer, Category> categories = new TreeMap<>();
	public final Map<Integer, Partner> partners = new TreeMap<>();
	/** By id, so iteration is in ascending id order (the order topic pages are cut in). */
	public final Map<Integer, Topic> topics = new TreeMap<>();
	public final List<YoutubeEntry> youtube = new ArrayList<>();

	public static Catalogue read(Path file) throws IOException {
		Catalogue c = new Catalogue();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			switch (f[0]) {
				case "category": {
					Category cat = new Category();
					cat.id = Integer.parseInt(f[1]);
					cat.name = f[2];
					cat.priority = Integer.parseInt(f[3]);
					cat.hexColor = f[4];
					cat.info = f[5];
					c.categories.put(cat.id, cat);
					break;
				}
				case "partner": {
					Partner p = new Partner();
					p.id = Integer.parseInt(f[1]);
					p.name = f[2];
					c.partners.put(p.id, p);
					break;
				}
				case "topic": {
					Topic t = new Topic();
					t.id = Integer.parseInt(f[1]);
					t.categoryId = Integer.parseInt(f[2]);
					t.subcategory = f[3];
					t.name = f[4];
					t.payoutMin = Integer.parseInt(f[5]);
					t.payoutMax = Integer.parseInt(f[6]);
					t.durationHours = Integer.parseInt(f[7]);
					t.items = Integer.parseInt(f[8]);
					t.partner = f[9].equals("-") ? null : c.partners.get(Integer.parseInt(f[9]));
					t.tags = f[10];
					t.description = f[11];
					c.topics.put(t.id, t);
					break;
				}
				case "youtube": {
					YoutubeEntry y = new YoutubeEntry();
					y.url = f[1];
					y.date = f[2];
					y.topic = f[3];
					y.category = f[4];
					y.userName = f[5];
					y.score = Integer.parseInt(f[6]);
					c.youtube.add(y);
					break;
				}
				default:
					throw new IOException("unknown record kind in " + file + ": " + f[0]);
			}
		}
		return c;
	}
}
