package com.vallalia;

import app.ui.BitmapImage;
import com.vallalia.markup.PageDocument;

import java.util.Vector;

/**
 * Fixed-size map correlating urls to page objects, for recall and to prevent tree rebuilding and image reloading. This class is not
 * thread-safe.
 */
public final class EntryCache {

    /** Entries, in order from least recently added to most recently added. */
    private Vector entries;
    /** OK to set to zero */
    private int capacity;

    /** Creates an empty cache with zero capacity */
    public EntryCache() {
	entries = new Vector();
	capacity = 0;
    }

    /** Changes the capacity of this cache. It is OK to call this repeatedly or externally */
    public final void setCapacity(int capacity) {
	this.capacity = capacity;
    }

    /** Adds a key. If the key is already in the map, it is moved to the end. Nothing is added while the capacity is zero. */
    public final void put(String title, Vector items, Vector children) {
	// An existing title is removed first, so titles stay unique and a re-put moves to the end.
	// With capacity zero, put only removes.
	int i;
	if ((i = indexOf(title)) > -1)
	    entries.removeElementAt(i);
	if (capacity > 0) {
	    Section section = new Section(this, title, items, children);
	    entries.addElement(section);
	}
    }

    /** Looks up a section by title. Returns -1 if not found. */
    private int indexOf(String title) {
	// Linear scan; title must be non-null, since equals is called on it.
	for (int i = 0; i < entries.size(); i++)
	    if (title.equals(((Section) entries.elementAt(i)).title))
		return i;
	return -1;
    }

    /** Returns true if the section is present in this cache. */
    public final boolean contains(String title) {
	if (indexOf(title) > -1)
	    return true;
	return false;
    }

    /** Adds the images and pages of a cached section back to the screen. */
    public final void restore(int direction, String title, BrowserScreen screen) {
	int i;
	Section section;
	if ((i = indexOf(title)) > -1) { // add each element back to the screen
	    section = (Section) entries.elementAt(i);
	    // items and children are parallel. Children other than BitmapImage or PageDocument are
	    // skipped.
	    for (int i0 = 0; i0 < section.items.size(); i0++) {
		String text = (String) section.items.elementAt(i0);
		Object obj;
		if ((obj = section.children.elementAt(i0)) instanceof BitmapImage)
		    screen.addImage(text, (BitmapImage) obj);
		else if (obj instanceof PageDocument)
		    screen.addPage(text, (PageDocument) obj);
	    }
	}
    }

    /** Keeps, newest first, at most capacity sections that are in the history, and drops the rest */
    public final void prune(BrowsingHistory history) {
	if (history == null)
	    return;
	int index;
	int count = 0;
	// Walks newest to oldest, keeping the first capacity entries still in history. E.g. capacity 2
	// with A, B, C all in history keeps C and B and drops A.
	for (index = entries.size() - 1; index >= 0; index--)
	    if (history.contains(((Section) entries.elementAt(index)).title) && count < capacity)
		count++;
	    else
		entries.removeElementAt(index);
    }

    /** Returns a visual representation of this cache's contained entries (not including entry children) */
    public final String toString() {
	String s = "Entries: " + entries.size() + ": ";
	for (int index = 0; index < entries.size(); index++)
	    s += entries.elementAt(index) + ",";
	return s;
    }

}
