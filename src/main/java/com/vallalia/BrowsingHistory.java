package com.vallalia;

import app.core.RecordStorage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;

/**
 * Three parallel stacks that always hold the same number of entries; index i in each describes one
 * history step.
 */
public final class BrowsingHistory
{
	private Stack titles;
    private Stack labels;
    private Stack pages;
    private RecordStorage storage;

    public BrowsingHistory(RecordStorage storage)
	{
    	this.storage = storage;
    	reset();
        load();
    }
    
    public final void reset()
    {
		titles = new Stack();
		labels = new Stack();
		pages = new Stack();
    }

    public final void push(String title, PageEntry page)
    {
    	// Pushing the title that is already on top is ignored, so reloading the same page adds no
    	// step.
    	if (getCurrentUrl().equals(title) == false) {
			titles.addElement(title);
			// The label starts equal to the title; replaceTop may change the label later, while
			// the title stays as the key.
			labels.addElement(title);
			pages.addElement(page);
    	}
    }

    public final void replaceTop(String title)
    {
		// The history must not be empty here.
		labels.setElementAt(title, labels.size() - 1);
    }

    public final String[][] getTableRows()
	{
		String[][] rows = new String[titles.size()][2];
		
		for (int i = 0; i < titles.size(); i++) {
			rows[i][0] = "" + (i + 1) + ". " + (String)labels.elementAt(i);
			rows[i][1] = (String)titles.elementAt(i);
		}

		return rows;
	}

    public final String getCurrentUrl()
    {
    	if (titles.isEmpty()) return "";

		return (String)titles.peek();
    }

    public final PageEntry getCurrentPage()
    {
    	if (titles.isEmpty()) return null;

		return (PageEntry)pages.peek();
    }

    public final boolean pop()
    {
		// At least one entry is kept, so the current page is never popped.
		if (canGoBack()) {
			titles.pop();	
			labels.pop();	
			pages.pop();
			return true;	
		}

		return false;
    }

    public final boolean canGoBack()
    {
		if (titles.size() > 1) return true;

		return false;
    }

    private void load()
	{
		titles = new Stack();
        labels = new Stack();

        try
		{
            // Only titles and labels are stored; pages get null placeholders to keep the stacks
            // aligned, so getCurrentPage can return null after a restart.
            byte[] history = RecordStorage.readRecord("history5");
            if (history == null) return;

            ByteArrayInputStream bio = new ByteArrayInputStream(history);
            DataInputStream in = new DataInputStream(bio);
            int i = in.readInt();
            while (i-- > 0)
			{
                titles.addElement(in.readUTF());
                labels.addElement(in.readUTF());
				pages.addElement(null);
            }
            bio.close();
        }
		catch (Exception e) {
			// A record cut short inside an entry keeps the entries before it, aligned.
			titles.setSize(labels.size());
		}
    }

    /**
     * Format: entry count, then a title and a label per entry. This must match load.
     */
    public final void save()
	{
        try
		{
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(titles.size());
            for (int i = 0; i < titles.size(); i++) {
                out.writeUTF((String)titles.elementAt(i));
                out.writeUTF((String)labels.elementAt(i));
            }

            storage.writeRecord("history5", bout.toByteArray(), false);

            bout.close();
        }
		catch (Exception e) { }
    }

	public final boolean contains(String title)
	{
		for (int i = 0; i < titles.size(); i++) {
			if (title.equals((String)titles.elementAt(i))) {
				return true;
			}
		}
		 
		return false;
	}
}
