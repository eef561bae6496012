/*
 * Hands out empty lists, one method per domain type. Each call builds a new ArrayList with
 * capacity 0, so callers get an independent list they may add to, and it grows on the first
 * insert.
 */
package de.belmevan.pulsschlag.util;

import de.belmevan.pulsschlag.core.domain.Category;
import de.belmevan.pulsschlag.core.domain.Document;
import de.belmevan.pulsschlag.core.domain.Image;
import de.belmevan.pulsschlag.core.domain.Notification;
import de.belmevan.pulsschlag.core.domain.User;

import java.util.ArrayList;
import java.util.List;

public class DataUtils {
	public static List<Document> emptyDocuments() {
		return new ArrayList<Document>(0);
	}

	public static List<User> emptyUsers() {
		return new ArrayList<User>(0);
	}

	public static List<Image> emptyImages() {
		return new ArrayList<Image>(0);
	}

	public static List<Notification> emptyNotifications() {
		return new ArrayList<Notification>(0);
	}

	public static List<Category> emptyCategories() {
		return new ArrayList<Category>(0);
	}
}
