package com.vallalia;

import static org.junit.Assert.*;

import app.ui.Widget;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppStartTest {
	@BeforeClass
	public static void startApp() throws Exception {
		AppHarness.start();
	}

	@Test
	public void startShowsHomeGridFromServer() throws Exception {
		assertEquals("vallalia:home", AppHarness.page().getFormAction());
		String link = AppHarness.page().getSquares()[0].getLink();
		assertTrue(AppHarness.findWidget(link) instanceof IconItem);
		assertNotNull(AppHarness.findWidget("tab0"));
		assertEquals("vallalia:home", AppHarness.app.history.getCurrentTitle());
	}
}
