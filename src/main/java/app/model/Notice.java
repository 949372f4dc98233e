/*
 * Plain data holder for one notice, with no behaviour.
 */
package app.model;

public class Notice {

	public int id;
	public String title;
	public String category;
	public String sender;
	public String content;
	public boolean read;
	public long timestamp;
}
