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
	private Stack urls;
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
		urls = new Stack();
		labels = new Stack();
		pages = new Stack();
    }

    public final void push(String url, PageEntry page)
    {
    	// Pushing the url that is already on top is ignored, so reloading the same page adds no
    	// step.
    	if (getCurrentUrl().equals(url) == false) {
			urls.addElement(url);
			// The label starts equal to the url; replaceTop may change the label later, while
			// the url stays as the key.
			labels.addElement(url);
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
		String[][] rows = new String[urls.size()][2];
		
		for (int i = 0; i < urls.size(); i++) {
			rows[i][0] = "" + (i + 1) + ". " + labels.elementAt(i);
			rows[i][1] = (String)urls.elementAt(i);
		}

		return rows;
	}

    public final String getCurrentUrl()
    {
    	if (urls.isEmpty()) return "";

		return (String)urls.peek();
    }

    public final PageEntry getCurrentPage()
    {
    	if (urls.isEmpty()) return null;

		return (PageEntry)pages.peek();
    }

    public final boolean pop()
    {
		// At least one entry is kept, so the current page is never popped.
		if (canGoBack()) {
			urls.pop();	
			labels.pop();	
			pages.pop();
			return true;	
		}

		return false;
    }

    public final boolean canGoBack()
    {
		if (urls.size() > 1) return true;

		return false;
    }

    private void load()
	{
		urls = new Stack();
        labels = new Stack();

        try
		{
            // Only URLs and labels are stored; pages get null placeholders to keep the stacks
            // aligned, so getCurrentPage can return null after a restart.
            byte[] history = RecordStorage.readRecord("history5");
            if (history == null) return;

            ByteArrayInputStream bio = new ByteArrayInputStream(history);
            DataInputStream in = new DataInputStream(bio);
            int i = in.readInt();
            while (i-- > 0)
			{
                urls.addElement(in.readUTF());
                labels.addElement(in.readUTF());
				pages.addElement(null);
            }
            bio.close();
        }
		catch (Exception e) {
			// A record cut short inside an entry keeps the entries before it, aligned.
			urls.setSize(labels.size());
		}
    }

    /**
     * Format: entry count, then a URL and a label per entry. This must match load.
     */
    public final void save()
	{
        try
		{
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                out.writeUTF((String)urls.elementAt(i));
                out.writeUTF((String)labels.elementAt(i));
            }

            storage.writeRecord("history5", bout.toByteArray(), false);

            bout.close();
        }
		catch (Exception e) { }
    }

	public final boolean contains(String url)
	{
		for (int i = 0; i < urls.size(); i++) {
			if (url.equals(urls.elementAt(i))) {
				return true;
			}
		}
		 
		return false;
	}
}
