package com.vallalia.markup;

/**
 * A parsed portal page: a grid of squares with tabs and menus, or an article whose HTML is in
 * getContent() (null for a grid page). getFormAction() is the page URL; getUrl() is the part URL
 * set through setPartUrl, or the form action when none was set.
 */
public final class PageDocument
{
	private String title;
	private String content;
	private String iconImage;
	private String backgroundImage;
	private String partUrl;
	private String formAction;
	private boolean loaded;
	private boolean menusReversed;
	private SquareNode[] squares = new SquareNode[0];
	private TabNode[] tabs = new TabNode[0];
	private MenuNode[] menus;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getIconImage()
	{
		return iconImage;
	}

	public void setIconImage(String iconImage)
	{
		this.iconImage = iconImage;
	}

	public String getBackgroundImage()
	{
		return backgroundImage;
	}

	void setBackgroundImage(String backgroundImage)
	{
		this.backgroundImage = backgroundImage;
	}

	public void setPartUrl(String partUrl)
	{
		this.partUrl = partUrl;
	}

	public String getFormAction()
	{
		return formAction;
	}

	public void setFormAction(String formAction)
	{
		this.formAction = formAction;
	}

	public String getUrl()
	{
		return partUrl != null ? partUrl : formAction;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public boolean isMenusReversed()
	{
		return menusReversed;
	}

	public void setMenusReversed(boolean menusReversed)
	{
		this.menusReversed = menusReversed;
	}

	public SquareNode[] getSquares()
	{
		return squares;
	}

	void setSquares(SquareNode[] squares)
	{
		this.squares = squares;
	}

	public TabNode[] getTabs()
	{
		return tabs;
	}

	void setTabs(TabNode[] tabs)
	{
		this.tabs = tabs;
	}

	public MenuNode[] getMenus()
	{
		return menus;
	}

	void setMenus(MenuNode[] menus)
	{
		this.menus = menus;
	}
}
