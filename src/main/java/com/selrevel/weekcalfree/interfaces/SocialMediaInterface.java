/*
 * Contract for sharing title, content and link, and for checking by type and id whether something
 * was shared.
 */
package com.selrevel.weekcalfree.interfaces;

public interface SocialMediaInterface {
	public void addToDatabase();
	public boolean checkIfShared(String type, String id);
	public void doneSharing();

	public void share(String title, String content, String linkUrl);
}
