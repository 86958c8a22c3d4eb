/*
 * Runs the main screen of a tile-based mobile browser on top of the GameLoop callbacks. onStart
 * loads skin images, onStep advances a small state machine and applies finished page loads,
 * onRender paints the widget tree, and the key, pointer and text callbacks feed handleCommand.
 * Startup goes from state 101 (black splash with a timer) to 102 (loading window whose slide is
 * given command 8). Command 8 then builds record storage, history, the ContentFetcher and the
 * saved settings before navigating home. The fetcher reports back through addPage, addImage,
 * queueNavigation and the error callbacks, after which onStep calls layoutPage and moves to state
 * 104 (tile grid or list) or 105 (HTML view). Popup menus are AnimatedSprite windows built from
 * the shared menuTexts, menuTypeList and menuValues vectors.
 */
package com.vallalia;

import app.core.DebugConsole;
import app.core.FontFrame;
import app.core.RecordStorage;
import app.core.TextWrapper;
import game.engine.BaseMidlet;
import game.engine.GameLoop;
import app.ui.BitmapImage;
import app.ui.GraphicsContext;
import app.ui.ImageFactory;
import app.ui.ImageItem;
import app.ui.LayoutPanel;
import app.ui.PointerDispatcher;
import app.ui.SlideTransition;
import app.ui.TextItem;
import app.ui.Widget;
import com.vallalia.browser.ContactExporter;
import com.vallalia.browser.CssValues;
import com.vallalia.browser.Element;
import com.vallalia.browser.HtmlRenderer;
import com.vallalia.markup.MenuNode;
import com.vallalia.markup.PageDocument;
import com.vallalia.markup.SquareNode;
import com.vallalia.markup.TabNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class BrowserScreen extends GameLoop {
    // Application / screen lifecycle
    private Vallalia vallalia;
    private BaseMidlet midlet;

    /**
     * Root of the widget tree that onRender paints and that all findByName lookups search. State
     * changes in onStep, resizes and finished page loads replace it, so a widget found earlier may
     * no longer be on screen.
     */
    private LayoutPanel screen;

    // Content services
    private ContactExporter exporter;
    private ContentFetcher fetcher;
    public BrowsingHistory history;
    /**
     * "--NO-USER--" is the sentinel for no signed-in user; logout and a server change write it
     * back through setUserId.
     */
    private String userId = "--NO-USER--";
    /**
     * Chooses the list layout (createGridWindow and fillGridWindow) over the tile grid
     * (createGridPanel and fillGridTiles). It is persisted as the third field of the settings2
     * record.
     */
    private boolean listMode = false;

    /**
     * Static and persisted in settings2. When set, onKeyAction maps key code 1 to 2 and 6 to 5,
     * and showTooltipMenu uses padding 4 instead of 2.
     */
    public static boolean jogdialAvailable = false;
    /**
     * Deadline for the second back press that exits. Zero means no press is pending; most other
     * input and every state change reset it to zero.
     */
    private long lastBackTime = 0L;
    private AutoTextStore autoText;
    private RecordStorage recordStorage;
    private String statusText = null;
    public boolean useSoftKeys = true;
    public static boolean touchMode;
    /**
     * State that onStep is currently in. It drives painting, key wrapping (104) and quitting
     * (999).
     */
    private int activeState;
    /**
     * Next state, which onStep applies on its next run; -1 means nothing is pending. handleCommand
     * sets it from its nextState argument.
     */
    private int pendingState = -1;
    /**
     * Tile grid with per-tile icons rather than one page background image. Mirrored into
     * IconItem.showCustomIcon and persisted in settings2.
     */
    private boolean gridIconMode = false;
    /**
     * Value passed to the page slide transitions. onStep sets 1 when a loaded request has mode 1
     * and 2 otherwise; navigateHome also sets 2.
     */
    private int transitionDirection = 1;

    /**
     * cheatLabels, cheatCommands and cheatTargets are parallel arrays, so the entry at each index
     * is one menu item. For example, index 1 shows "Debug", runs command 13 and passes
     * "debugconsole", which navigate turns into the debug console page.
     */
    private static String[] cheatLabels = new String[] {
        "Clear cache",
        "Debug",
        "Grid icons",
        "List-mode",
        "Enter server address"
    };

    private static int[] cheatCommands = new int[] {
        4,
        13,
        3,
        9,
        51
    };

    private static final String CHEAT_DEBUGCONSOLE = "debugconsole";
    private static String[] cheatTargets = new String[] {
        null,
        CHEAT_DEBUGCONSOLE,
        null,
        null,
        null
    };

    /**
     * State of the '#' plus two digits cheat sequence that onKeyAction reads. cheatBuffer holds
     * the digits typed so far.
     */
    private boolean awaitingCheatCode = false;
    private String cheatBuffer = "";
    /**
     * Letter jump state. The last letter pressed and how many tiles past the first match the
     * repeated presses have moved.
     */
    private int lastKeyChar = -1;
    private int keyRepeatIndex = 0;

    /**
     * Counts alternating presses of key codes 1001 and 1002. Eight alternations in a row open the
     * cheat menu.
     */
    private int comboCount = 0;
    private int lastCombo = 0;
    /**
     * Position and time of the last pointer press, used to detect a quick horizontal swipe on
     * release.
     */
    private int pointerDownX;
    private int pointerDownY;
    private long pointerDownTime;
    /**
     * Counts corner taps: five in the top-left followed by five in the top-right open the cheat
     * menu.
     */
    private int edgeTapCount = 0;
    private int pointerCount;

    /**
     * Title and link handed to the vallalia:share request. Command 5 fills them from a tapped
     * square, and command 20 fills them from the current page.
     */
    private String shareLink;
    private String shareTitle;

    // Grid state
    private int tileSize;
    /**
     * Set together by computeGridLayout. tileHeight always equals tileSize, and lastRow is the row
     * count minus one, so a grid holds gridColumns * (lastRow + 1) tiles.
     */
    private int tileHeight;
    private int gridColumns;
    private int lastRow;
    /**
     * Size of the grid area that layoutPage computes: the content height minus the tab bar and the
     * bottom bar.
     */
    private int gridViewWidth;
    private int gridViewHeight;

    /**
     * Background image of the current page once it has arrived. setGridIconMode puts it back on
     * the grid when leaving icon mode.
     */
    private BitmapImage pageImage;
    private com.vallalia.browser.BrowserScreen browserView;
    private static boolean gridViewsPending = false;
    /**
     * gridActions, gridParams and gridTargets are parallel lists parsed from a vallalia:gridviews:
     * tab link. gridIndex selects the entry whose label the tab currently shows.
     */
    private Vector gridActions = null;
    private Vector gridParams = null;
    private Vector gridTargets = null;
    private int gridIndex = 0;
    /**
     * Left inset for list rows. createGridWindow resets it to 0, and fillGridWindow raises it to
     * scaled(32) when any square has an icon URL.
     */
    private int textInset;
    /**
     * Links of the tiles in page order, recorded only for loaded pages. updateLinkButtons uses it
     * to find the Previous and Next neighbours of a content page.
     */
    private Vector pageLinks = null;
    /**
     * Form action of the page whose tiles were last filled, used as the target of the Grid link
     * under content pages.
     */
    private String gridUrl = "";

    // Menu state
    private Vector menuTexts;
    private Vector menuTypeList;
    private Vector menuValues;

    // Page and widget state
    private PageDocument currentPage;
    /**
     * Pages are routed here by addPage from their form action: the promotion page fills the bottom
     * tile row, appsPage fills the apps strip, skinPage sets the font size and skin images, and
     * currentPage holds everything else.
     */
    private PageDocument promotionPage;
    private PageDocument appsPage;
    private PageDocument skinPage;
    private ImageItem topbarIcon;
    /**
     * Tile widgets of the grid. The last gridColumns entries are reserved for promotion squares,
     * and the rest map one to one onto currentPage squares.
     */
    private IconItem[] gridTiles;
    private UnreadItem[] appItems;
    private LayoutPanel appsPanel;
    /**
     * Set by addPage when a normal page arrives. onStep only rebuilds the screen for a reset
     * navigation if this became true since beginPageLoad.
     */
    private boolean pageLoaded;

    private String pageTitle;
    /**
     * Parallel to imageValues. Each key is a link, and the value at the same index is the
     * PageDocument or BitmapImage that arrived for it.
     */
    private Vector imageKeys;
    private Vector imageValues;
    private LayoutPanel pageScreen;

    /**
     * Messages collected by appendMessage and shown once by showPendingMessage. lastMessage
     * suppresses an immediate repeat.
     */
    private String pendingMessage;
    private String lastMessage;

    // Pending navigation
    private boolean navPending;
    private int navMode;
    private String navUrl;
    private PageEntry navRequest;
    private boolean navReset;
    /**
     * Width at construction, compared on every step so that a change of width rebuilds the layout.
     */
    private int lastWidth = getWidth();

    // Menu data
    public String[] menuLabels;
    public int[] menuTypes;
    public Object[] menuData;
    /**
     * Index of the empty separator label added by buildMenu. Command 17 passes it as the focus
     * index, so after the separator entry is removed the first entry below it gets focus.
     */
    private int menuSeparator;
    /**
     * Static map from page form action to the remembered selected tile or row index. Lookups fall
     * back to 0 for unknown pages.
     */
    private static Hashtable selectionIndexes = new Hashtable();
    /**
     * Notification parameters per app index from handleAppData, kept so that apps panels built
     * later still show them.
     */
    private Hashtable appDataByIndex;


    // ---- Construction ----

    public BrowserScreen(Vallalia vallalia) {
        // Only the optional contact exporter and the static back-references are set here. Record
        // storage, history, autoText and the fetcher stay null until command 8 runs, so anything
        // that reaches them before then fails.
        super(vallalia);
        getHeight();
        this.menuSeparator = 0;
        this.appDataByIndex = new Hashtable();
        this.midlet = vallalia;
        this.vallalia = vallalia;

        if (GameLoop.hasPimSupport()) {
            this.exporter = new ContactExporter();
        }
        // Static references, so the most recently constructed screen receives the callbacks from
        // IconItem and MenuItem widgets.
        IconItem.owner = this;
        MenuItem.sceneRef = this;
    }

    /**
     * Asks for fewer, larger tiles on touch devices and on screens 160 pixels or smaller in either
     * direction (56 instead of 120). The value reaches computeGridLayout as its target count.
     */
    private int wantedTileCount() {
        return (hasTouch() || getWidth() <= 160 || getHeight() <= 160) ? 56 : 120;
    }

    /**
     * Setting state 101 here makes the first onStep start the black splash. The loaded images go
     * into static slots that the skin, slide, element and icon widget classes read while painting.
     */
    public final void onStart() {
        screen = createFullWindow();
        pendingState = 101;
        SkinImages.topBar = Vallalia.loadImage("/vallalia_titlebarbg.png");
        SkinImages.tabListBar = Vallalia.loadImage("/tab_bg.png");
        SkinImages.bottomBar = Vallalia.loadImage("/vallalia_bottombarbg.png");
        SkinImages.topIcon = Vallalia.loadImage("/vallalia_icon.png");
        SlideItem.background = Vallalia.loadImage("/border.png");
        SlideItem.highlightBackground = Vallalia.loadImage("/borderselected.png");
        Element.textFieldImage = Vallalia.loadImage("/browsertextarea.png");
        Element.textFieldSelectedImage = Vallalia.loadImage("/browsertextareaselected.png");
        Element.inputBackground = Vallalia.loadImage("/browserbutton.png");
        Element.inputBackgroundSelected = Vallalia.loadImage("/browserbuttonselected.png");
        Element.checkboxOffImage = Vallalia.loadImage("/browsercheckboxoff.png");
        Element.checkboxOnImage = Vallalia.loadImage("/browsercheckboxon.png");
        Element.checkboxOffSelectedImage = Vallalia.loadImage("/browsercheckboxoffselected.png");
        Element.checkboxOnSelectedImage = Vallalia.loadImage("/browsercheckboxonselected.png");
        Element.radioButtonOffImage = Vallalia.loadImage("/browserradiooff.png");
        Element.radioButtonOnImage = Vallalia.loadImage("/browserradioon.png");
        Element.radioButtonOnSelectedImage = Vallalia.loadImage("/browserradioonselected.png");
        Element.radioButtonOffSelectedImage = Vallalia.loadImage("/browserradiooffselected.png");
        Element.defaultIcon = Vallalia.loadImage("/browserbrokenimage.png");
        Element.trailingImage = Vallalia.loadImage("/vallalia_icon.png");
        IconItem.animFrames = new BitmapImage[8];

        // Loading animation frames are read from loading1.png through loading8.png, one per slot
        // of the eight-element array.
        for (int i = 0; i < IconItem.animFrames.length; i++) {
            IconItem.animFrames[i] = Vallalia.loadImage("/loading" + (i + 1) + ".png");
        }
    }

    /**
     * Saves the cache, history and auto-text stores. This needs command 8 to have run, because all
     * three objects are created there.
     */
    public final void onQuit() {
        fetcher.saveCache();
        fetcher = null;
        history.save();
        autoText.save();
    }

    public final void onError(String details) {
        System.out.println("Error: " + details);
    }

    // ---- Settings and record storage ----

    private void setUserId(String value) {
        // Passes the id on to the fetcher and persists it, so the fetcher and recordStorage must
        // already exist.
        userId = value;
        fetcher.setUid(userId);
        saveSettings();
    }

    /**
     * Deletes every record store whose name starts with none of the five kept prefixes; for
     * example, a store named history4 is removed while history5 is kept.
     * RecordStore.listRecordStores returns null when the MIDlet suite has no stores, so nothing
     * happens in that case.
     */
    private static void deleteStaleRecordStores(RecordStorage store) {
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            boolean keep = false;
            if (names[i].startsWith("settings2")) {
                keep = true;
            }
            if (names[i].startsWith("tableofcontents6")) {
                keep = true;
            }
            if (names[i].startsWith("entry6")) {
                keep = true;
            }
            if (names[i].startsWith("history5")) {
                keep = true;
            }
            if (names[i].startsWith("autoText0001")) {
                keep = true;
            }
            if (!keep) {
                RecordStorage.deleteStore(names[i]);
            }
        }
    }

    private void setGridIconMode(boolean enabled) {
        // The static flag switches how IconItem paints, so it is updated before the grid
        // background changes.
        gridIconMode = enabled;
        IconItem.showCustomIcon = gridIconMode;

        if (screen != null) {
            LayoutPanel grid = (LayoutPanel)screen.findByName("grid");
            if (grid != null) {
                // In icon mode the grid loses its background image. Otherwise pageImage is put
                // back, which may still be null if the image has not arrived.
                BitmapImage tile = (gridIconMode) ? null : pageImage;
                grid.setBackgroundTile(tile, 2);
            }
        }
        saveSettings();
    }

    private void setListMode(boolean enabled) {
        // The setting is saved before the rebuild. The content is rebuilt only when the current
        // screen has a grid transition window, so on content pages just the setting changes.
        listMode = enabled;
        saveSettings();
        SlideTransition transition = (SlideTransition)screen.findByName("gridcontenttransitionwindow");

        if (transition != null) {
            LayoutPanel tiles;
            if (listMode) {
                // List mode lists the current page rows and then the promotion rows under a
                // "Recommended Links" header. No remembered selection is restored because the last
                // argument is false.
                tiles = createGridWindow(transition.getWidth(), transition.getHeight());
                this.fillGridWindow(tiles, currentPage, false, false);
                this.fillGridWindow(tiles, promotionPage, true, false);
            } else {
                // createGridPanel replaces gridTiles, so fillGridTiles and fillBottomTiles write
                // into the tiles that are about to be shown.
                tiles = createGridPanel(transition.getWidth(), transition.getHeight());
                this.fillGridTiles(gridTiles, currentPage, null);
                this.fillBottomTiles(gridTiles, promotionPage);
            }
            transition.start(tiles, 2, 0);
            // Images already received are applied again so the new widgets get their icons and
            // background.
            applyPageImages(tiles);
        }
    }

    // ---- Navigation and commands ----

    private void navigateHome() {
        String home = history.getCurrentUrl();
        PageEntry page = history.getCurrentPage();

        // An empty current URL falls back to "vallalia:home". A cached history entry is reloaded
        // instead of building a new request.
        if (home.length() <= 0) {
            home = "vallalia:home";
        }
        // Registers the home URL as the start URL of the response cache before the request goes
        // out.
        fetcher.getResponseCache().setStartUrl(home);
        transitionDirection = 2;

        // A saved PageEntry for the current URL is enqueued again; otherwise a fresh mode-1
        // request is built from the URL.
        if (page == null) {
            fetcher.enqueue(new PageEntry(fetcher, 1, home, 0, 0));
        } else {
            fetcher.enqueue(page);
        }
    }

    private void navigateBack() {
        // After pop the history's current URL is the previous page, which is then requested again
        // as a new entry rather than restored from a stored one.
        if (history.canGoBack()) {
            history.pop();
            String url = history.getCurrentUrl();
            fetcher.enqueue(new PageEntry(fetcher, 1, url, 1, 1));
        }
    }

    /**
     * Sends a link to one of several handlers by its scheme or prefix: internal vallalia:
     * commands, the debug console page, logout, javascript: links shown as status, tel:, mailto:
     * and media links passed to the platform, share requests, grid view cycling and ordinary page
     * loads. Every path ends by pruning the page index against history and closing all tooltip
     * menus.
     */
    public final void navigate(String link, boolean replace, int direction) {
        if (gridTiles != null) {
            for (int i = 0; i < gridTiles.length; i++) {
                // Tiles are named after their square's link in fillGridTiles, so the tile for the
                // clicked link shows its loading animation until stopTileAnimations.
                if (link.equals(gridTiles[i].getName())) {
                    gridTiles[i].setAnimated(true);
                }
            }
        }

        if ("vallalia:toggleGridIcons".equals(link)) {
            this.setGridIconMode(!gridIconMode);
        } else if (CHEAT_DEBUGCONSOLE.equals(link)) {
            // The debug console is built locally as a page, and its log HTML plus the current URL
            // become the content. beginPageLoad, addPage and queueNavigation then run the same way
            // as a network load, so the next onStep lays it out as a content page.
            PageDocument page = new PageDocument();
            page.setIconImage(link);
            page.setFormAction(link);
            page.setTitle("Debug console");
            page.setContent(DebugConsole.getLogHtml() + "<hr>" + "Current URL: " + history.getCurrentUrl() + "<br>");
            beginPageLoad();
            addPage(link, page);
            queueNavigation(0, link, new PageEntry(fetcher, 1, link, 0, 0), true);
        } else if (link.trim().toLowerCase().equals("vallalia:logout")) {
            // Logout empties the response cache, refreshes the fetcher's active address, stores
            // the no-user id, and then loads home with history reset and direction 2.
            fetcher.getResponseCache().clearAll();
            fetcher.updateActiveAddress();
            setUserId("--NO-USER--");
            navigate("vallalia:home", true, 2);
        } else if (link.trim().toLowerCase().startsWith("javascript:".toLowerCase())) {
            if (browserView != null) {
                browserView.showStatus(link);
            }
        } else if (link.startsWith("tel:")) {
            vallalia.openUrl(link);
        } else if (link.startsWith("mailto:")) {
            vallalia.openUrl(link);
        } else if (link.toLowerCase().startsWith("rtsp://") || link.toLowerCase().endsWith(".3gp")) {
            vallalia.openUrl(link);
        } else if (link.startsWith("vallalia:share")) {
            // With replace set, history is cleared before the share request is queued, so the
            // share page starts a new history.
            if (replace == true) {
                history.reset();
            }
            fetcher.enqueue(new PageEntry(fetcher, 0, link, this.shareTitle, this.shareLink, 0, direction));
        } else if (link.startsWith("vallalia:gridaction:")) {
            // Cycles to the next grid view, wrapping modulo the count; with three actions, index 2
            // goes to 0. gridActions must already have been filled by parseGridViews, and the tab
            // named in gridTargets takes the new label.
            gridIndex = (gridIndex + 1) % gridActions.size();
            TabItem tab = (TabItem)screen.findByName((String)gridTargets.elementAt(gridIndex));
            tab.setText((String)gridParams.elementAt(gridIndex));
            String action = (String)gridActions.elementAt(gridIndex);
            // Each action reuses a command: grid runs 10 (plain grid, no icons), icon runs 53
            // (icon grid) and list runs 11 (list mode).
            if (action.equals("vallalia:gridaction:grid")) {
                handleCommand(-1, 10, null);
            } else if (action.equals("vallalia:gridaction:icon")) {
                handleCommand(-1, 53, null);
            } else if (action.equals("vallalia:gridaction:list")) {
                handleCommand(-1, 11, null);
            }
        } else {
            if (replace == true) {
                history.reset();
            }
            if (!link.startsWith("http://") && history != null) {
                link = ContentFetcher.resolveUrl(history.getCurrentUrl(), link);
            }
            fetcher.enqueue(new PageEntry(fetcher, 1, link, 0, direction));
        }

        // Drops index entries that history no longer refers to. This runs after every navigation,
        // including the ones handled locally.
        if (fetcher != null && fetcher.getPageIndex() != null) {
            fetcher.getPageIndex().prune(history);
        }
        closeTooltip(true);
    }

    public final void submitForm(String link, String formUrl, String method, Hashtable fields, ContactExporter contactExporter, boolean replace) {
        // Mode 2 marks a form submission. The fields, the method and the optional contact exporter
        // travel with the request.
        fetcher.enqueue(new PageEntry(fetcher, 2, link, formUrl, method, fields, 0, contactExporter, replace));
    }

    /**
     * Each row is a [label, value] pair shown as a link menu entry. The first overload runs
     * command 13 (navigate to the value) at the given point, and the second runs command 6 (focus
     * the element whose index is the value) near the top-left corner.
     */
    public final void showTable(String[][] rows, int x, int y) {
        showLinkMenu(null, null, x, y, null, rows, 13, 10, 0, 0);
    }

    public final void showTable(String[][] rows) {
        showLinkMenu(null, null, 10, 10, null, rows, 6, 10, 0, 0);
    }

    // ---- Commands ----

    public final void handleCommand(int nextState, int command, Object data) {
        // Only the low 16 bits select the command, so 65553 (0x10011) runs as 17, the menu key,
        // and 65550 (0x1000E) runs as 14, the back key. A nextState other than -1 becomes the
        // pending state after the command has run.
        switch (command & 0xffff) {
            case 3:
                setGridIconMode(!gridIconMode);
                break;
            case 4:
                showStatus("Clearing cache");
                fetcher.getResponseCache().clearAll();
                break;
            // A tapped square opens a tooltip with its text and icon. The link menu below it lists
            // "Open" for the square's link followed by the square's own action rows, all of which
            // navigate through command 13.
            case 5: {
                String[][] actions = null;
                String link = null;
                if (data != null && data instanceof SquareNode) {
                    SquareNode square = (SquareNode)data;
                    shareTitle = square.getText();
                    shareLink = square.getLink();
                    actions = square.getActions();
                    link = square.getLink();
                }
                screen.findActive();
                // The share fields keep this square for a later "vallalia:share". The link menu
                // opens below the tooltip panel, offset by the height of its arrow row.
                TooltipManager.pinText(null);
                TooltipManager.showFor(this, screen, contentWidth(), hasTouch());
                showLinkMenu(TooltipManager.getPanel().getIcon(), TooltipManager.getPanel().getText(),
                    TooltipManager.getPanel().getX(), TooltipManager.getPanel().getY() + SlideItem.arrowHeight(),
                    link, actions, 13, TooltipManager.getPanel().getHeight(), 0, 0);
                break;
            }
            case 6:
                // The data is the element index as a string, parsed and handed to the HTML view as
                // its new focus.
                closeTooltip(false);
                browserView.setFocusIndex(Integer.parseInt((String)data));
                break;
            case 7:
                closeTooltip(false);
                break;
            // One-time start-up, reached from the loading window. Storage, history and the fetcher
            // are created first because setUserId, saveSettings and navigate all depend on them.
            case 8: {
                DebugConsole.log("Rock'n roll version");
                DebugConsole.log("PlatformString: " + vallalia.getPlatform());
                DebugConsole.log("Client Version: " + vallalia.getAppProperty("MIDlet-Version"));
                recordStorage = new RecordStorage();
                autoText = new AutoTextStore(recordStorage);
                history = new BrowsingHistory(recordStorage);
                // The last constructor argument is 2 when the microedition.platform property
                // contains a particular vendor string and 0 otherwise. The property is upper-cased
                // before the search, so case does not matter.
                fetcher = new ContentFetcher(recordStorage, this, history, "Apa", vallalia.getPlatform(),
                    System.getProperty("microedition.platform").toUpperCase().indexOf("SONYERICSSON") >= 0 ? 2 : 0);

                // Load settings
                String serviceAddress = vallalia.getAppProperty("service");
                // The app's "service" property gives the default server address. A value that
                // contains the INVOKED_SERVER marker is swapped for a fixed address.
                if (serviceAddress == null) {
                    serviceAddress = "http://www.service.example/cs/mobile/conn";
                }
                if (serviceAddress.indexOf("INVOKED_SERVER") != -1) {
                    serviceAddress = "http://latest.service.example/cs/mobile/conn";
                }
                System.out.println("loadSettings::defaultServerAdress:" + serviceAddress);
                // The user id comes from the umcuuid record, then from the umcuuid app property,
                // then from the no-user sentinel. A settings2 record read next overrides both the
                // id and the server address.
                userId = loadStoredUserId();
                if (userId == null) {
                    userId = vallalia.getAppProperty("umcuuid");
                }
                if (userId == null) {
                    userId = "--NO-USER--";
                }
                fetcher.setServiceAddress(serviceAddress);
                try {
                    // settings2 is read field by field in the order saveSettings writes it: id,
                    // server address, list mode, jogdial, icon mode. Changing one side without the
                    // other corrupts the settings, and any read failure keeps the values found so
                    // far.
                    byte[] settings = RecordStorage.readRecord("settings2");
                    if (settings != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(settings);
                        DataInputStream dis = new DataInputStream(bais);
                        userId = dis.readUTF();
                        fetcher.setServiceAddress(dis.readUTF());
                        listMode = dis.readBoolean();
                        jogdialAvailable = dis.readBoolean();
                        gridIconMode = dis.readBoolean();
                        IconItem.showCustomIcon = gridIconMode;
                    }
                } catch (Exception e) {
                    System.out.println("Error loading settings");
                }

                // Old record stores are removed only after the current ones have been read.
                // setUserId then re-saves the settings, and the grid is sized for the space left
                // between the three skin bars before home is requested.
                deleteStaleRecordStores(recordStorage);
                setUserId(userId);
                applyScreenSettings(getWidth(), getHeight());
                computeGridLayout(getWidth(),
                    getHeight() - SkinImages.topBar.getHeight() - SkinImages.bottomBar.getHeight() - SkinImages.tabListBar.getHeight(),
                    wantedTileCount());
                navigate("vallalia:home", false, 1);
                break;
            }
            case 9:
                setListMode(!listMode);
                break;
            case 10:
                setGridIconMode(false);
                setListMode(false);
                break;
            case 11:
                setListMode(true);
                break;
            case 13:
                navigate((String)data, false, 0);
                break;
            case 14:
                // Back first cancels a running request, then closes one tooltip menu, then goes
                // back in history. Only when there is nothing to go back to does it arm the exit
                // confirmation.
                if (fetcher.isRunning()) {
                    fetcher.cancelCurrent();
                    break;
                }
                if (!closeTooltip(false)) {
                    if (history.canGoBack()) {
                        navigateBack();
                        if (fetcher.getPageIndex() != null) {
                            fetcher.getPageIndex().prune(history);
                        }
                        break;
                    }

                    // The first press sets a deadline five seconds ahead and shows a hint. A
                    // second press before the deadline skips this branch and reaches state 110.
                    // For example, presses at t=0 and t=3000 exit, while a press at t=6000 only
                    // re-arms the deadline.
                    if (System.currentTimeMillis() > lastBackTime) {
                        lastBackTime = System.currentTimeMillis() + 5000L;
                        showStatus("Press back again to exit Tilebox...");
                        break;
                    }
                    if (lastBackTime > 0L) {
                        nextState = 110;
                    }
                }
                break;
            case 15:
                navigateHome();
                break;
            case 16:
                navigate((String)data, false, 1);
                break;
            case 17:
                // The menu key closes an open menu. Otherwise it builds the top-level menu (More,
                // the page's leaf menus, a separator, then the service links) and slides it in
                // from the left at the bottom of the screen.
                if (isTooltipOpen()) {
                    closeTooltip(false);
                    break;
                }
                buildMenu(-1, fetcher.getMenuItems(), true);
                showChoiceMenu(null, null, scaled(10), getHeight(), menuLabels, menuTypes, menuData, 32, 1, menuSeparator);
                break;
            case 18: {
                // Submenu of the service link with this id. With no menu open the cursor is moved
                // to the bottom-left first, and nextMenuX places the submenu to the right of an
                // open menu.
                int currentItem = ((Integer)data).intValue();

                if (!isTooltipOpen()) {
                    Widget.setCursor(0, getHeight());
                }
                buildMenu(currentItem, fetcher.getMenuItems(), false);
                showChoiceMenu(null, null, nextMenuX(), Widget.getCursorY(), menuLabels, menuTypes, menuData, 32, 1, 0);
                break;
            }
            case 19:
                // Opens the page's submenu entries plus "Open recent" (command 21), cascading from
                // the open menu in the same way as command 18.
                screen.markDirty();
                if (!isTooltipOpen()) {
                    Widget.setCursor(0, getHeight());
                }
                buildRecentMenu();
                showChoiceMenu(null, null, nextMenuX(), Widget.getCursorY(), menuLabels, menuTypes, menuData, 32, 1, 0);
                break;
            case 20: {
                MenuNode menuItem = (MenuNode)data;

                // Menu state 104 shares the current page using its URL and title. A non-empty link
                // is followed, and an empty link closes all menus and goes home.
                if (menuItem.getState() == 104) {
                    shareLink = history.getCurrentUrl();
                    shareTitle = pageTitle;
                    navigate("vallalia:share", false, 0);
                    break;
                }
                if (menuItem.getLink().length() > 0) {
                    navigate(menuItem.getLink(), false, 0);
                    break;
                }
                closeTooltip(true);
                navigateHome();
                break;
            }
            case 21:
                // Lists the history rows, each of which navigates through command 16 (direction
                // 1).
                showLinkMenu(null, null, nextMenuX(), Widget.getCursorY(), null, history.getTableRows(), 16, 32, 1, 0);
                break;
            case 22:
                // Confirmation dialog opened by service links containing "confirm(".
                if (!isTooltipOpen()) {
                    Widget.setCursor(0, getHeight());
                }
                // Yes quits through state 110, No closes the menu (command 7), and Log out
                // navigates to vallalia:logout. The last argument, 1, makes "No" the initially
                // focused entry.
                showChoiceMenu(null, "Do you really want to exit?", nextMenuX(), Widget.getCursorY(),
                    new String[] { "Yes", "No", "Log out" },
                    new int[] { 23, 7, 13 },
                    new Object[] { null, null, "vallalia:logout" },
                    32, 1, 1);
                break;
            case 23:
                nextState = 110;
                break;
            case 51:
                // Input type 2 comes back through onTextInput, which switches to the entered
                // server.
                vallalia.showTextBox(2, "Enter server url", fetcher.getServiceAddress(), 2);
                break;
            case 53:
                setGridIconMode(true);
                setListMode(false);
                break;
            case 111:
                // Sent by slide transitions when they finish. It reactivates the screen and
                // tooltips that states 104 and 105 disabled, then shows any queued message.
                screen.setActive(true);
                TooltipManager.setEnabled(true);
                showPendingMessage();
                break;
            default:
                break;
        }
        if (nextState != -1) {
            pendingState = nextState;
        }
    }

    private void showPendingMessage() {
        // Both message fields are cleared even when nothing was pending, so the next appendMessage
        // starts a fresh message.
        if (pendingMessage != null) {
            showStatus(pendingMessage);
        }
        pendingMessage = null;
        lastMessage = null;
    }

    private int contentWidth() {
        // Ninety percent of the screen width; for a 240-pixel screen that is 216. Used for tooltip
        // and menu widths.
        return getWidth() * 9 / 10;
    }

    // ---- Game loop ----

    public final void onStep() {
        // A pending state is applied at most once per step. lastBackTime is cleared so that a back
        // press from before the change cannot count as the second one.
        if (pendingState != -1) {
            int state = pendingState;
            lastBackTime = 0L;

            // States accepted by ResponseCodes.isInformational rebuild or re-animate the screen.
            // Other states are only recorded in activeState.
            if (ResponseCodes.isInformational(state)) {
                Widget.setCursor(0, 0);
                LayoutPanel next;

                switch (state) {
                    // Splash: a black page slides in, and a zero-size timer widget carrying next
                    // state 102 is added to it, which leads to the loading window.
                    case 101: {
                        SlideTransition slide = (SlideTransition)screen.findByName("fullTransitionWindow");
                        LayoutPanel page = new LayoutPanel("", 0, 0, getWidth(), getHeight(), 2, 0, 0, 0);
                        page.setBackgroundColor(true, 0xFF000000);
                        // Switches to the loading screen once the splash is shown
                        Widget timer = new Widget("", 0, 0, 0, 0);
                        timer.setCommand(this, 102, 0, null);
                        timer.scheduleTimeout(true, System.currentTimeMillis());
                        page.addChild(timer);
                        slide.start(page, 2, 0);
                        next = screen;
                        break;
                    }
                    case 102:
                        // Loading screen whose slide carries command 8 (start-up), with an Exit
                        // button that goes to state 110. State 103 shows the connection error text
                        // and carries command 0 instead.
                        next = createLoadingWindow("www.service.example", 8, 110);
                        break;
                    case 103:
                        next = createLoadingWindow("Unable to connect. Please review network settings and try again.", 0, 110);
                        break;
                    // A grid page is shown. Input is paused, and command 111, attached to the
                    // transition, turns it back on.
                    case 104: {
                        TooltipManager.setEnabled(false);
                        screen.setActive(false);

                        // If a grid page is already on screen and the skin is unchanged, only the
                        // top bar, tab bar and grid content slide in from the matching windows of
                        // the new pageScreen, and the rest of the frame stays. This needs
                        // pageScreen to have been built by layoutPage in grid form.
                        if (screen.findByName("gridcontenttransitionwindow") != null && !SkinImages.changed) {
                            SlideTransition topbar = (SlideTransition)screen.findByName("TopbarTransitionWindow");
                            topbar.start(((SlideTransition)pageScreen.findByName("TopbarTransitionWindow")).getChild(0), 0, 4);

                            ((SlideTransition)screen.findByName("TabbarTransitionWindow"))
                                .start(((SlideTransition)pageScreen.findByName("TabbarTransitionWindow")).getChild(0), 0, 8);

                            ((SlideTransition)screen.findByName("gridcontenttransitionwindow"))
                                .start(((SlideTransition)pageScreen.findByName("gridcontenttransitionwindow")).getChild(0), 0, transitionDirection);
                            topbar.setCommand(this, -1, 111, null);
                            next = screen;
                            break;
                        }
                        // Coming from a content page, the top bar and the whole content area slide
                        // instead of the three grid parts.
                        if (screen.findByName("contentTransitionWindow") != null && !SkinImages.changed) {
                            SlideTransition topbar = (SlideTransition)screen.findByName("TopbarTransitionWindow");
                            topbar.start(((SlideTransition)pageScreen.findByName("TopbarTransitionWindow")).getChild(0), 0, 4);

                            ((SlideTransition)screen.findByName("contentTransitionWindow"))
                                .start(((SlideTransition)pageScreen.findByName("contentTransitionWindow")).getChild(0), 0, transitionDirection);
                            topbar.setCommand(this, -1, 111, null);
                            next = screen;
                            break;
                        }
                        // Otherwise the complete new page slides into the full-screen window.
                        SlideTransition content = (SlideTransition)screen.findByName("fullTransitionWindow");
                        content.start(pageScreen, 0, transitionDirection);
                        content.setCommand(this, -1, 111, null);
                        next = screen;
                        break;
                    }
                    // A content page is shown. It reuses the current frame when the screen has a
                    // window named "article" and the skin is unchanged; otherwise the full page
                    // slides in.
                    case 105: {
                        TooltipManager.setEnabled(false);

                        if (screen.findByName("article") != null && !SkinImages.changed) {
                            SlideTransition topbar = (SlideTransition)screen.findByName("TopbarTransitionWindow");
                            topbar.start(((SlideTransition)pageScreen.findByName("TopbarTransitionWindow")).getChild(0), 0, 4);

                            ((SlideTransition)screen.findByName("article"))
                                .start(((SlideTransition)pageScreen.findByName("article")).getChild(0), 0, transitionDirection);
                            topbar.setCommand(this, -1, 111, null);
                        } else {
                            SlideTransition article = (SlideTransition)screen.findByName("fullTransitionWindow");
                            article.start(pageScreen, 0, transitionDirection);
                            article.setCommand(this, -1, 111, null);
                        }
                        next = screen;
                        break;
                    }
                    // Exit: the current screen is wrapped in a new slide that moves to a black
                    // page. Next state 999 then makes onStep quit the engine.
                    case 110: {
                        TooltipManager.setEnabled(false);

                        SlideTransition slide = new SlideTransition("fullTransitionWindow", 0, 0, getWidth(), getHeight());
                        LayoutPanel page = new LayoutPanel("", 0, 0, getWidth(), getHeight(), 2, 0, 0, 0);
                        page.setBackgroundColor(true, 0xFF000000);

                        slide.addChild(screen);
                        slide.start(page, 0, 1);
                        slide.setCommand(this, 999, 0, null);
                        next = slide;
                        break;
                    }
                    default:
                        next = null;
                        break;
                }
                // A state without a case leaves screen null, which stops painting and input until
                // something builds a screen again.
                screen = next;
            }
            activeState = pendingState;
            pendingState = -1;
        }

        boolean resized = false;
        int currentWidth = getWidth();
        getHeight();
        // A resize is detected from the width alone. A lastWidth of zero is taken as unknown and
        // does not count as a resize.
        if (lastWidth != 0 && lastWidth != currentWidth) {
            resized = true;
        }
        lastWidth = currentWidth;

        // The HTML view's field values are saved before the view is dropped and restored into the
        // rebuilt one. The grid is recomputed for the new size and the main frame rebuilt, and if
        // a page is loaded, layoutPage rebuilds it and becomes the screen directly without a
        // transition.
        if (resized) {
            if (browserView != null) {
                browserView.saveItemValues();
            }
            computeGridLayout(getWidth(),
                getHeight() - SkinImages.topBar.getHeight() - SkinImages.bottomBar.getHeight() - SkinImages.tabListBar.getHeight(),
                wantedTileCount());
            screen = null;
            screen = createMainWindow();
            screen.markDirty();

            if (currentPage != null) {
                layoutPage();
                screen = pageScreen;
            }
            if (browserView != null) {
                browserView.restoreItemValues();
            }
        }

        // The screen is updated each step only in accepted states, and the status tooltip is shown
        // again whenever no menu is open.
        if (ResponseCodes.isInformational(activeState)) {
            if (screen != null) {
                screen.update();
                if (isTooltipOpen() == false) {
                    TooltipManager.showFor(this, screen, contentWidth(), hasTouch());
                }
            }
        } else if (activeState == 999) {
            vallalia.quitEngine();
        }

        // Apply a finished network request to the GUI
        if (navPending) {
            // The flag is cleared before any work, so each queued result is applied once even if
            // handling it queues another.
            navPending = false;
            int mode = navMode;
            String url = navUrl;
            PageEntry request = navRequest;
            boolean reset = navReset;

            // Without reset the request only clears the progress title and tile animations. It
            // returns before vallalia.rebuildMenu().
            if (!reset) {
                if (findTitleWindow() != null) {
                    findTitleWindow().reset();
                }
                stopTileAnimations();
                showPendingMessage();
                return;
            }
            if (!pageLoaded) {
                if (findTitleWindow() != null) {
                    findTitleWindow().reset();
                }
                stopTileAnimations();
            } else {
                // A loaded page replaces the old view, background and tiles, then layoutPage
                // builds the new pageScreen. Without a URL the screen is rebuilt, but history and
                // the state stay as they are.
                if (currentPage != null) {
                    // Reset unused resources
                    browserView = null;
                    pageImage = null;
                    gridTiles = null;

                    layoutPage();
                    if (findTitleWindow() != null) {
                        findTitleWindow().reset();
                    }
                    if (url != null) {
                        if (mode == 1) {
                            transitionDirection = 1;
                        } else {
                            transitionDirection = 2;
                        }

                        // A home request clears history first, so home becomes its first entry.
                        // The page URL and request are pushed, and the top entry takes the page
                        // title when there is one.
                        if (request.isHome) {
                            history.reset();
                        }
                        history.push(currentPage.getUrl(), request);

                        if (currentPage.getTitle() != null) {
                            history.replaceTop(currentPage.getTitle());
                        }
                        // Pages with HTML content go to state 105 with the cursor centred; tile
                        // pages go to state 104.
                        if (currentPage.getContent() != null) {
                            browserView.centerCursor();
                            handleCommand(105, 0, null);
                        } else {
                            handleCommand(104, 0, null);
                        }
                        if (fetcher.getPageIndex() != null) {
                            fetcher.getPageIndex().prune(history);
                        }
                    }
                }
                if (findTitleWindow() != null) {
                    findTitleWindow().reset();
                }
                stopTileAnimations();
            }
            vallalia.rebuildMenu();
        }
    }

    // ---- Rendering ----

    public final void onRender(GraphicsContext batch) {
        // Painting happens only in accepted states and only when beginUnionClip returns true,
        // which is taken to mean there is a region to repaint.
        if (ResponseCodes.isInformational(activeState) && screen != null && Widget.beginUnionClip(batch)) {
            screen.paint(batch);
            Widget.endUnionClip(batch);
        }
    }

    public final void onResume() {
        // Marking the whole tree dirty forces a full repaint after the display is hidden or shown
        // again.
        if (screen != null) {
            screen.markDirty();
        }
    }

    public final void onPause() {
        if (screen != null) {
            screen.markDirty();
        }
    }

    // ---- Input handling ----

    private boolean skipTileReveal() {
        // While the tiles are still hidden, the first key or pointer input reveals them all and
        // reports true, and callers in state 104 then drop that input. Once tiles are revealed, or
        // when there are none, it returns false and input passes through.
        if (gridTiles != null && gridTiles.length > 0 && gridTiles[0].isLoaded() == false) {
            for (int i = 0; i < gridTiles.length; i++) {
                gridTiles[i].setLoaded(true);
            }
            return true;
        }
        return false;
    }

    private void showCheatMenu() {
        // Shown near the top-left with hidden 0, so it animates from its own position; the three
        // cheat arrays supply labels, commands and data.
        showChoiceMenu(
            SkinImages.topIcon,
            "Cheat menu",
            10,
            10,
            cheatLabels,
            cheatCommands,
            cheatTargets,
            32,
            0,
            0
        );
    }

    /**
     * Checks run in order: jogdial remapping, the combo that opens the cheat menu, wrap-around
     * between first and last tile, dispatch to the widget tree, jump by letter, the '#' cheat
     * codes, and clearing of the back-exit deadline. Only type 2 events count for combos, letters
     * and cheat codes.
     */
    public final void onKeyAction(int type, int keyCode) {
        TooltipManager.unpin();

        if (jogdialAvailable) {
            // With a jogdial, key code 1 is treated as 2 and 6 as 5, so the wheel drives the same
            // tile movement as those keys.
            if (keyCode == 1) {
                keyCode = 2;
            } else if (keyCode == 6) {
                keyCode = 5;
            }
        }

        if (type == 2) {
            // Only a change between the two codes counts, so pressing the same one twice resets
            // the count. For example, 1001, 1002, 1001 gives a count of 3.
            if ((keyCode == 1001 || keyCode == 1002) && keyCode != lastCombo) {
                comboCount++;
                lastCombo = keyCode;
                if (comboCount >= 8) {
                    showCheatMenu();
                    lastCombo = 0;
                    comboCount = 0;
                }
            } else {
                lastCombo = 0;
                comboCount = 0;
            }
        }

        // This relies on currentPage and gridTiles being set whenever activeState is 104. last is
        // the page's last square that has a tile above the bottom row.
        if (activeState == 104) {
            // Wrap navigation between the first and the last tile
            int last = Math.min(currentPage.getSquares().length, gridTiles.length - gridColumns) - 1;

            // For example, with 10 squares and 120 tiles in 12 columns, last is min(10, 108) - 1 =
            // 9. Key 2 on tile 0 focuses tile 9, and key 5 on tile 9 focuses tile 0, so focus
            // wraps inside the filled tiles.
            if (type != 2) {
                if (selectedTileIndex() == 0 && gridTiles[0].isActive() && keyCode == 2) {
                    screen.setActive(false);
                    gridTiles[last].setActive(true);
                    return;
                }
                if (selectedTileIndex() == last && gridTiles[last].isActive() && keyCode == 5) {
                    screen.setActive(false);
                    gridTiles[0].setActive(true);
                    return;
                }
            }
        }

        if (screen != null) {
            // Soft keys -6 and -7 always reach the tree, and the short circuit means they never
            // trigger the reveal. For other keys, the reveal runs first and swallows the key only
            // in state 104.
            if (keyCode == -6 || keyCode == -7 || skipTileReveal() == false || activeState != 104) {
                screen.handleKey(type, keyCode);
            }

            // Jump to the tile whose letter matches the pressed key
            if (activeState == 104 && type == 2) {
                char charToSearchFor = Character.toLowerCase((char)keyCode);
                if (charToSearchFor >= 'a' && charToSearchFor <= 'z') {
                    charToSearchFor = Character.toLowerCase(charToSearchFor);
                    PageDocument page = currentPage;
                    if (page.getSquares() != null) {
                        int first = -1;
                        int last = -1;
                        for (int i = 0; i < page.getSquares().length; i++) {
                            char letter = Character.toLowerCase((char)page.getSquares()[i].getDisplayLetter());
                            if (first == -1) {
                                if (letter == charToSearchFor) {
                                    first = i;
                                }
                            } else {
                                if (letter != '\uffff') {
                                    break;
                                }
                                last = i;
                            }
                        }
                        if (first != -1) {
                            // Repeating the same letter steps through that group, then wraps. For
                            // the example above, the presses land on tiles 0, 1, 2 and then 0
                            // again. With no following squares last stays -1, so the index resets
                            // to 0.
                            if (lastKeyChar == charToSearchFor && (first + keyRepeatIndex) < last) {
                                keyRepeatIndex++;
                            } else {
                                keyRepeatIndex = 0;
                            }
                            lastKeyChar = charToSearchFor;
                            closeTooltip(true);
                            screen.setActive(false);
                            gridTiles[first + keyRepeatIndex].setActive(true);
                            screen.setActive(true);
                        }
                    }
                }
            }
        }

        // '#' followed by two digits runs a cheat code
        if (type == 2) {
            // Key 35 ('#') starts a sequence and the next two digit keys complete it. Code 00
            // opens the cheat menu, 02 toggles grid icons, 77 toggles list mode and refreshes
            // focus, and 99 opens the debug console. Any other key cancels the sequence.
            if (keyCode == 35) {
                awaitingCheatCode = true;
                cheatBuffer = "";
            } else if (awaitingCheatCode && keyCode >= '0' && keyCode <= '9') {
                if (awaitingCheatCode) {
                    cheatBuffer += (char)keyCode;
                    if (cheatBuffer.length() == 2) {
                        Integer.parseInt(cheatBuffer);
                        switch (Integer.parseInt(cheatBuffer)) {
                            case 0:
                                showCheatMenu();
                                break;
                            case 2:
                                handleCommand(-1, 3, null);
                                break;
                            case 77:
                                handleCommand(-1, 9, null);
                                screen.setActive(false);
                                screen.setActive(true);
                                break;
                            case 99:
                                handleCommand(-1, 13, CHEAT_DEBUGCONSOLE);
                                break;
                            default:
                                break;
                        }
                        awaitingCheatCode = false;
                    }
                }
            } else {
                awaitingCheatCode = false;
            }
        }
        // Any key other than -7 (back) clears the exit deadline, so only two back presses in a row
        // can exit.
        if (keyCode != -7) {
            lastBackTime = 0L;
        }
    }

    public final void onPointer(int type, int x, int y) {
        TooltipManager.unpin();

        // The reveal check runs first, so in state 104 the first tap on hidden tiles only reveals
        // them. In other states, taps are dispatched even when the reveal fires.
        if (screen != null && (skipTileReveal() == false || activeState != 104)) {
            PointerDispatcher.dispatchPointer(type, x, y, screen);
        }

        if (type == 0) {
            pointerDownX = x;
            pointerDownY = y;
            pointerDownTime = System.currentTimeMillis();
        } else if (type == 2) {
            // A quick horizontal swipe goes back
            int dx = x - pointerDownX;
            int dy = y - pointerDownY;
            // A right swipe goes back when it is faster than 750 ms, covers more than two thirds
            // of the width and drifts less than a fifth of the height. On a 240x320 screen that
            // means dx above 160 and |dy| below 64. There is nothing to do when history cannot go
            // back.
            int minDx = (getWidth() << 1) / 3;
            int maxDy = getHeight() / 5;
            long elapsed = System.currentTimeMillis() - pointerDownTime;
            if (elapsed < 750L && Math.abs(dy) < maxDy && dx > minDx && history.canGoBack()) {
                vallalia.vibrate();
                handleCommand(-1, 14, null);
            }
        }
        if (type == 0) {
            pointerCount = 0;
        }
        // A type 1 event with x beyond 10 also clears the exit deadline.
        if (type == 1 && Math.abs(x) > 10) {
            lastBackTime = 0L;
        }
        // Taps in the top left and then the top right corner open the cheat menu
        if (type == 2) {
            // Each release sets or clears the count. The first five releases in the top-left
            // corner raise it to 5, and the next five in the top-right raise it to 10 and open the
            // cheat menu. Any other release, including a sixth top-left tap, resets it to 0.
            if (x < scaled(50) && y < scaled(50) && edgeTapCount < 5) {
                edgeTapCount++;
                return;
            }

            if (getWidth() - x < scaled(50) && y < scaled(50) && edgeTapCount >= 5) {
                edgeTapCount++;
                if (edgeTapCount < 10) {
                    return;
                }
                showCheatMenu();
            }
            edgeTapCount = 0;
        }
    }

    private int scaled(int value) {
        // Scales a value by the average screen side relative to 400, multiplying before dividing
        // to keep precision. On 240x320 the average is 280, so scaled(50) = 50 * 280 / 400 = 35.
        return value * ((getWidth() + getHeight()) / 2) / 400;
    }

    private void applyScreenSettings(int width, int height) {
        // Sets static layout values that the widget classes read: frame table, tab margin, tooltip
        // padding (2 on screens 160 or less high, else 4), wrapped-text margin (6 on touch, else
        // 2) and the touch flags.
        FrameTable.init();
        TabItem.setMargin(scaled(10));

        int tooltipPadding = 4;
        if (getHeight() <= 160) {
            tooltipPadding = 2;
        }
        TooltipManager.setPadding(tooltipPadding);

        WrappedText.textMargin = 2;
        if (hasTouch()) {
            WrappedText.textMargin = 6;
        }
        Element.highDensity = hasTouch();
        touchMode = hasTouch();
    }

    private LayoutPanel createFullWindow() {
        // The root window is a SlideTransition named fullTransitionWindow, which states 101, 102,
        // 103 and 104 look up to slide whole pages in.
        SlideTransition window =
            new SlideTransition(
            "fullTransitionWindow",
            0,
            0,
            getWidth(),
            getHeight()
        );
        return window;
    }

    /**
     * Builds the loading panel and starts it inside the existing screen's fullTransitionWindow. It
     * returns screen rather than the panel, so screen must already be the window from
     * createFullWindow. doneCommand is attached to that slide, and buttonCommand is the next state
     * of the Exit button.
     */
    private LayoutPanel createLoadingWindow(String text, int doneCommand, int buttonCommand) {
        applyScreenSettings(getWidth(), getHeight());

        LayoutPanel panel = new LayoutPanel("", 0, 0, getWidth(), getHeight(), 2, 0, 0, 0);

        int width = getWidth();
        int height = getHeight();
        int[] background = new int[width * height];

        // Vertical gradient from 0x003366 at the top to 0x336699 at the bottom
        for (int y = 0; y < height; y++) {
            // Alpha is always 255, because y*255 + 255*(height-y) equals 255*height. Each colour
            // channel blends from its top value to its bottom value in proportion to y.
            int color = (y * 255 + 255 * (height - y)) / height << 24
                | (y * 51 + 0 * (height - y)) / height << 16
                | (y * 102 + 51 * (height - y)) / height << 8
                | (y * 153 + 102 * (height - y)) / height;
            for (int x = 0; x < width; x++) {
                background[x + y * width] = color;
            }
        }
        panel.setBackgroundTile(ImageFactory.createImage(background, width, height), 1);

        Widget cancelButton = new TextItem("", "Exit", FrameTable.normalFrame, getWidth() * 9 / 10, 0, 0xffffffff, 0xff555555);

        // With soft keys shown, Exit is a visible text button. Otherwise it is a zero-size widget,
        // which keeps key -7 bound to the exit state while drawing nothing.
        if (useSoftKeys) {
            cancelButton = new TextItem("", "Exit", FrameTable.normalFrame, getWidth() * 9 / 10, 0, 0xffffffff, 0xff555555);
            cancelButton.setSelected(true);
        } else {
            cancelButton = new Widget("", 0, 0, 0, 0);
        }
        cancelButton.setKey(-7);
        cancelButton.setCommand(this, 110, 0, null);

        // The content window leaves room for the Exit button, whose height depends on which
        // variant was made.
        LayoutPanel window = new LayoutPanel("", 0, 0, getWidth(), getHeight() - cancelButton.getHeight(), 2, 0, 0, 0);

        BitmapImage brand = vallalia.getLogo();
        window.addChild(new ImageItem("", brand, brand, 0, 0));
        window.addChild(new Widget("", 0, 0, 8, scaled(12)));
        window.addChild(new TextItem("", text, FrameTable.normalFrame, getWidth() * 9 / 10, 0, 0xffff7f00, 0xffff7f00));
        window.addChild(new Widget("", 0, 0, 8, scaled(12)));
        window.addChild(new ProgressItem("title", "", FrameTable.normalFrame, getWidth() / 2, -1, -1, 0xff336699, true));

        panel.addChild(window);
        panel.addChild(cancelButton);
        panel.setActive(true);

        SlideTransition slide = (SlideTransition)screen.findByName("fullTransitionWindow");
        slide.start(panel, 0, 2);
        slide.setCommand(this, -1, doneCommand, null);
        return screen;
    }

    /**
     * One horizontally scrolling item per apps-page square, with small spacers in between.
     * Notifications stored by handleAppData under the item's index are applied as the item is
     * made, and tapping runs command 5 with the square. The array is remembered so that images and
     * later notifications can reach each item.
     */
    private LayoutPanel createAppMenu(PageDocument page, int width, int height) {
        LayoutPanel items = new LayoutPanel("AppMenu", 0, 0, width, height, 1, 0, 0, 4);
        items.setScrollEnabled(true, false);

        if (page != null) {
            SquareNode[] squares = page.getSquares();
            appItems = new UnreadItem[squares.length];

            for (int i = 0; i < squares.length; i++) {
                if (i > 0) {
                    items.addChild(new Widget("", 0, 0, scaled(4), scaled(4)));
                }

                UnreadItem item = new UnreadItem("", Element.defaultIcon, Element.defaultIcon);
                if (appDataByIndex.containsKey(new Integer(i))) {
                    item.applyNotification((Hashtable)appDataByIndex.get(new Integer(i)));
                }

                appItems[i] = item;

                item.setSelected(true);
                item.setTitle(squares[i].getText());
                item.setTag(squares[i]);
                item.setDescription(squares[i].getLink());
                item.markUpdated(true);
                item.setCommand(this, -1, 5, squares[i]);
                items.addChild(item);
            }
        }
        return items;
    }

    // Parses "vallalia:gridviews:" tab links into the actions that switch the grid view
    private boolean parseGridViews(String data, String target) {
        // Returns false, leaving the grid view lists unchanged, for empty data or data without the
        // prefix. Otherwise all three lists are replaced even if parsing later fails.
        String prefix = "vallalia:gridviews:";

        try {
            if (data == null || data.length() <= 0) {
                return false;
            }
            if (data.indexOf(prefix) == -1) {
                return false;
            }
            int split = prefix.length();
            gridActions = new Vector();
            gridParams = new Vector();
            gridTargets = new Vector();

            // The text after the prefix is read as pairs, action;label. For example,
            // "grid;'Grid';list;'List'" gives the actions vallalia:gridaction:grid and
            // vallalia:gridaction:list with the labels Grid and List, quotes removed.
            String[] array = TextWrapper.splitSemicolons(data.substring(split), ';');
            // Fields are read in pairs. An odd number of fields makes array[i + 1] throw, and the
            // catch turns that into false.
            for (int i = 0; i < array.length; i += 2) {
                if (array.length < i + 1) {
                    return false;
                }
                String action = "vallalia:gridaction:" + array[i];
                gridActions.addElement(action);
                gridParams.addElement(TextWrapper.removeChar(array[i + 1], '\''));
                gridTargets.addElement(target);

                // gridIndex is set to the action that matches the current mode. List mode picks
                // list, icon mode picks icon and plain grid picks grid. With no match gridIndex
                // keeps its previous value, which layoutPage checks against the list size.
                if (listMode && action.equals("vallalia:gridaction:list")) {
                    gridIndex = i / 2;
                }

                if (listMode == false && gridIconMode && action.equals("vallalia:gridaction:icon")) {
                    gridIndex = i / 2;
                }

                if (listMode == false && gridIconMode == false && action.equals("vallalia:gridaction:grid")) {
                    gridIndex = i / 2;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private LayoutPanel createTopbar(String title, BitmapImage icon) {
        // The top bar holds the icon, a 4-pixel spacer, the progress title and the clock. The
        // title gets whatever width is left after the other three, so a wider clock shrinks the
        // title.
        LayoutPanel topbarWindow = new LayoutPanel("topbarWindow", 0, 0, getWidth(), SkinImages.topBar.getHeight(), 1, 1, 0, 0);

        ImageItem titleIcon = new ImageItem("TopbarIcon", icon, null, 2, 0);

        // The icon widget is kept so the page icon can replace it later, and applyPageImages also
        // finds it by the name TopbarIcon.
        topbarIcon = titleIcon;
        Widget titleOffset = new Widget("", 0, 0, 4, 4);
        int titleWidth = topbarWindow.getWidth() - titleIcon.getWidth() - titleOffset.getWidth();

        Widget clock = new ClockLabel("clock", FrameTable.normalFrame, 0xffbbbbbb);

        titleWidth -= clock.getWidth();
        ProgressItem menuTitle = new ProgressItem("title", title, FrameTable.activeFrame, titleWidth, 0xffbbbbbb, 0xffffffff, 0xff666666, false);

        topbarWindow.addChild(titleIcon);
        topbarWindow.addChild(titleOffset);
        topbarWindow.addChild(menuTitle);
        topbarWindow.addChild(clock);

        // Without visible soft keys, zero-size widgets keep keys -6 and -7 bound to the menu
        // (65553, which runs as 17) and back (65550, which runs as 14).
        if (useSoftKeys == false) {
            Widget b;
            b = new Widget("", 0, 0, 0, 0);
            b.setCommand(this, -1, 65553, null);
            b.setKey(-6);
            topbarWindow.addChild(b);

            b = new Widget("", 0, 0, 0, 0);
            b.setCommand(this, -1, 65550, null);
            b.setKey(-7);
            topbarWindow.addChild(b);
        }
        return topbarWindow;
    }

    private LayoutPanel createMainWindow() {
        // The frame is the top bar transition above a content transition filling the rest. The
        // inner windows are looked up later by name, so the names must match those used in onStep
        // and layoutPage.
        SlideTransition topbar = new SlideTransition("TopbarTransitionWindow", 0, 0, getWidth(), SkinImages.topBar.getHeight());
        topbar.setBackgroundTile(SkinImages.topBar, 1);

        SlideTransition contentTransition =
            new SlideTransition("contentTransitionWindow", 0, 0, getWidth(), getHeight() - topbar.getHeight());

        LayoutPanel mainwindow =
            new LayoutPanel("mainwindow", 0, 0, getWidth(), getHeight(), 2, 0, 0, 4);

        mainwindow.addChild(topbar);
        mainwindow.addChild(contentTransition);

        LayoutPanel main =
            new LayoutPanel("", 0, 0, getWidth(), getHeight(), 0, 0, 0, 0);
        main.addChild(mainwindow);
        main.setActive(true);
        return main;
    }

    // Picks the largest tile size whose grid holds at most the wanted number of tiles
    private void computeGridLayout(int width, int height, int wantedCount) {
        // wantedTileCount() comes in here as wantedCount.
        // Starting the best score at wantedCount + 1 means the first count that does not exceed the
        // target always wins.
        int bestScore = wantedCount + 1;
        int bestTileWidth = 0;
        int bestColumns = 0;
        int bestRows = 0;

        // Every tile size from 1 up to the larger screen side is tried. For a 240x200 area with a
        // target of 120, size 20 gives 12 x 10 = 120 tiles with score 0 and is chosen, while size
        // 21 gives only 11 x 9 = 99.
        for (int i = 1; i < width || i < height; i++) {
            int columns = width / i;
            int rows = height / i;
            int count = columns * rows;

            if (count <= wantedCount) {
                int score = Math.abs(count - wantedCount);
                // On equal scores the larger tile wins, because i only increases and ties with a
                // larger i replace the earlier choice.
                if (score < bestScore || (score == bestScore && i > bestTileWidth)) {
                    bestScore = score;
                    bestTileWidth = i;
                    bestColumns = columns;
                    bestRows = rows;
                }
            }
        }

        // The results are shared by all grid builders and the key wrap logic. When nothing fits,
        // the size, columns and rows all stay 0 and lastRow becomes -1.
        this.tileSize = bestTileWidth;
        this.tileHeight = tileSize;
        this.gridColumns = bestColumns;
        this.lastRow = bestRows - 1;

        // The fetcher gets the layout only once it exists; the first call during command 8 comes
        // after the fetcher is created.
        if (fetcher != null) {
            fetcher.setGridLayout(getWidth(),
                getHeight(),
                this.tileHeight,
                gridColumns,
                lastRow,
                SkinImages.topIcon.getWidth());
        }
    }

    /**
     * List layout: a vertically scrolling, dotted "grid" panel that fillGridWindow fills with
     * rows. Its height leaves room for the three skin bars.
     */
    private LayoutPanel createGridWindow(int width, int height) {
        textInset = 0;
        int listHeight = getHeight() - SkinImages.topBar.getHeight() - SkinImages.tabListBar.getHeight() - SkinImages.bottomBar.getHeight();

        computeGridLayout(width, height, wantedTileCount());
        LayoutPanel window = new DottedPanel("grid", 0, 0,
            gridColumns * tileSize,
            listHeight,
            2, 1, 0, 0);

        window.enableScrollbars(true, 0xffadaaad, 0xff000000, 2);
        window.setScrollEnabled(false, true);
        // Tile widgets are still created and stored in gridTiles, though not added to the list, so
        // code that indexes gridTiles works in list mode too.
        IconItem[] items = new IconItem[gridColumns * (lastRow + 1)];

        for (int i = 0; i < items.length; i++) {
            items[i] = new IconItem("SQ" + i, tileSize, tileSize);
            items[i].setIndex(i);
        }
        gridTiles = items;

        LayoutPanel main =
            new LayoutPanel("", 0, 0, width, height, 2, 0, 0, 0);
        main.addChild(window);

        return main;
    }

    private LayoutPanel createGridPanel(int width, int height) {
        // Grid layout: a fixed gridColumns x (lastRow + 1) panel named "grid" filled with one
        // IconItem per cell, each named SQ plus its index.
        computeGridLayout(width, height, wantedTileCount());
        int count = gridColumns * (lastRow + 1);
        LayoutPanel window = new LayoutPanel("grid", 0, 0,
            gridColumns * tileSize,
            (lastRow + 1) * tileSize,
            2, 0, 0, 4);
        window.setGridSize(gridColumns, (lastRow + 1));

        IconItem[] items = new IconItem[count];
        for (int i = 0; i < items.length; i++) {
            items[i] = new IconItem("SQ" + i, tileSize, tileSize);
            items[i].setIndex(i);
        }
        gridTiles = items;

        // All tiles are added with automatic layout off and laid out once. Layout is then switched
        // back on and run again, so later changes keep being laid out.
        window.setAutoLayout(false);
        for (int i = 0; i < items.length; i++) {
            window.addChild(items[i]);
        }
        window.refreshLayout();
        window.setAutoLayout(true);
        window.refreshLayout();

        LayoutPanel main =
            new LayoutPanel("", 0, 0, width, height, 2, 0, 0, 0);
        main.addChild(window);
        return main;
    }

    /**
     * Repeatedly removes the first <...> span until none is left. For example, "a<b>c</b>" becomes
     * "ac". A '<' without a later '>' stays in the text.
     */
    private static String stripTags(String text) {
        boolean done = false;

        while (!done) {
            done = true;
            int start = text.indexOf('<');
            if (start >= 0) {
                int end = text.indexOf('>', start);
                if (end >= 0) {
                    text = text.substring(0, start) + text.substring(end + 1, text.length());
                    done = false;
                }
            }
        }
        return text;
    }

    /**
     * Appends one row per square to the "grid" panel inside the window, so the window must come
     * from createGridWindow. A null page adds nothing, and rows for a page are appended after any
     * already present.
     */
    private void fillGridWindow(LayoutPanel window, PageDocument page, boolean recommendedLinks, boolean restoreSelection) {
        if (page == null) {
            return;
        }
        if (page.getSquares() != null) {
            for (int i = 0; i < page.getSquares().length; i++) {
                if (page.getSquares()[i].getIconUrl() != null && page.getSquares()[i].getIconUrl().length() > 0) {
                    // One square with an icon URL is enough to indent every row, leaving room for
                    // icons that arrive later.
                    textInset = scaled(32);
                }
            }
        }
        // The window passed in must contain a child named "grid". The remembered row is only
        // focused for the current page, and only when restoreSelection is set.
        int rememberedIndex = selectionIndexFor(page.getFormAction());
        LayoutPanel grid = (LayoutPanel)window.findByName("grid");
        if (page.getSquares() != null) {
            int bkColor = 0xffffffff;
            // The promotion page gets a non-selectable header and a grey background for all its
            // rows.
            if (recommendedLinks) {
                MenuItem title =
                    new MenuItem("", grid.getWidth() - 2, "Recommended Links", FrameTable.normalFrame, 0xffffffff, 0xff333333, textInset);
                title.setSelected(false);
                grid.addChild(title);
                bkColor = 0xffecEDED;
            }
            for (int i = 0; i < page.getSquares().length; i++) {
                int rowBkColor = bkColor;

                // In the main list, rows whose square has a count get the grey background.
                if (page.getSquares()[i].getCount() != null && recommendedLinks == false) {
                    rowBkColor = 0xffecEDED;
                }
                String labelText = page.getSquares()[i].getText();
                if (labelText == null) {
                    labelText = "";
                }
                labelText = stripTags(labelText);

                // Squares lettered '<' or '>' get a blue-grey row and a prefix such as "(<) ", and
                // '!' gets the prefix only. For a text of "Older" with '<' the label is "(<)
                // Older".
                if (page.getSquares()[i].getDisplayLetter() == '<' ||
                    page.getSquares()[i].getDisplayLetter() == '>') {
                    rowBkColor = 0xff85a3c2;
                    labelText = "(" + (char)page.getSquares()[i].getDisplayLetter() + ") " + labelText;
                }
                if (page.getSquares()[i].getDisplayLetter() == '!') {
                    labelText = "(" + (char)page.getSquares()[i].getDisplayLetter() + ") " + labelText;
                }

                MenuItem b =
                    new MenuItem("", grid.getWidth() - 2, labelText, FrameTable.normalFrame, 0xff000000, rowBkColor, textInset);
                b.setIndex(i);
                b.setSelected(true);
                b.setSubtitle("");
                b.setUserData(page.getSquares()[i]);
                b.setTag(page.getSquares()[i].getLink());
                if (page.getSquares()[i].getText() != null) {
                    b.setSubtitle(stripTags(page.getSquares()[i].getText()));
                }

                b.setCommand(this, -1, 5, page.getSquares()[i]);
                // The remembered index is the row number within this page, so only the main page's
                // rows are compared and the promotion rows are left out.
                if (i == rememberedIndex && restoreSelection == true && recommendedLinks == false) {
                    b.setActive(true);
                }
                grid.addChild(b);
            }
        }
    }

    /**
     * Fills the grid tiles from the page's squares, leaving the last row for promotion tiles. Each
     * tile gets the square's link as its name and hint, its stripped text, its letter, a badge for
     * a count, borders and command 5. The third argument is not used.
     */
    private void fillGridTiles(IconItem[] buttons, PageDocument page, IconItem[] window) {
        if (page.isLoaded()) {
            pageLinks = new Vector();
        } else {
            pageLinks = null;
        }
        gridUrl = page.getFormAction();

        if (page.getSquares() != null) {
            // With 120 tiles in 12 columns at most 108 squares are placed; any further squares get
            // no tile.
            for (int i = 0; i < page.getSquares().length && i < buttons.length - gridColumns; i++) {

                if (pageLinks != null) {
                    pageLinks.addElement(page.getSquares()[i].getLink());
                }
                buttons[i].setName(page.getSquares()[i].getLink());
                buttons[i].setDescription("");
                buttons[i].setTag(page.getSquares()[i]);
                buttons[i].setHint(page.getSquares()[i].getLink());
                if (page.getSquares()[i].getText() != null) {
                    buttons[i].setDescription(stripTags(page.getSquares()[i].getText()));
                }

                if (page.getSquares()[i].getDisplayLetter() >= 0) {
                    buttons[i].setTextStyle(FrameTable.normalFrame, "" + (char)page.getSquares()[i].getDisplayLetter());
                }

                int topColor = 0xff333333;
                int bottomColor = 0xff333333;

                // Squares in the final gridColumns positions of the page get the lighter second
                // border colour, and only the very last square gets the lighter fourth one. For 10
                // squares in 4 columns, indices 6 to 9 get the lighter second colour and index 9
                // also the fourth.
                if (i >= (page.getSquares().length) - gridColumns) {
                    topColor = 0xff777777;
                }
                if (i == (page.getSquares().length) - 1) {
                    bottomColor = 0xff777777;
                }

                if (page.getSquares()[i].getCount() != null) {
                    int count = page.getSquares()[i].getCount().intValue();
                    buttons[i].setBadge(count > 0, count);
                }

                // The last flag is false for tiles in the last column, so no divider is drawn on
                // the right edge of the grid.
                buttons[i].setBorders(false, true, false, i % gridColumns != gridColumns - 1);
                buttons[i].setBorderColors(0xff333333, topColor, 0xff333333, bottomColor);
                buttons[i].setSelected(true);
                buttons[i].setCommand(this, -1, 5, page.getSquares()[i]);
            }
        }
    }

    /**
     * Fills the reserved last row from the promotion page, up to one square per column. The tile
     * index counts from the end, so with 120 tiles and 12 columns the first promotion square goes
     * to tile 108.
     */
    private void fillBottomTiles(IconItem[] buttons, PageDocument page) {
        if (buttons != null && page != null && page.getSquares() != null) {
            for (int i = 0; i < page.getSquares().length && i < gridColumns; i++) {
                int bottomTilesIndex = buttons.length - gridColumns + i;

                buttons[bottomTilesIndex].setDescription("");

                if (page.getSquares()[i].getText() != null) {
                    buttons[bottomTilesIndex].setDescription(page.getSquares()[i].getText());
                }

                buttons[bottomTilesIndex].setTag(page.getSquares()[i]);

                if (page.getSquares()[i].getCount() != null) {
                    int count = page.getSquares()[i].getCount().intValue();
                    buttons[bottomTilesIndex].setBadge(count > 0, count);
                }

                buttons[bottomTilesIndex].setBorders(true, false, false, i % gridColumns != gridColumns - 1);
                buttons[bottomTilesIndex].setBorderColors(0xff333333, 0xff333333, 0xff333333, 0xff333333);
                buttons[bottomTilesIndex].setHint(page.getSquares()[i].getLink());

                buttons[bottomTilesIndex].setSelected(true);
                buttons[bottomTilesIndex].setCommand(this, -1, 5, page.getSquares()[i]);

                // The first promotion tile takes focus when there is no current page, or when it
                // has neither content nor squares, so an empty grid still has a focused tile.
                if ((currentPage == null || currentPage.getContent() == null && currentPage.getSquares().length <= 0) && i == 0) {
                    buttons[bottomTilesIndex].setActive(true);
                }
            }
        }
    }

    /**
     * Requires pageLinks to be non-null; updateLinkButtons checks this before calling. Returns the
     * first position of the link, or -1.
     */
    private int indexOfPage(String link) {
        for (int i = 0; i < pageLinks.size(); i++) {
            if (link.equals(pageLinks.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a link menu. An optional "Open" entry comes first, then one entry per [label, value]
     * row, all running the same command. The menu always opens with the first entry focused and no
     * separator, whatever focusIndex is passed.
     */
    private void showLinkMenu(BitmapImage icon, String details, int x, int y,
        String openLink, String[][] entry, int commandId, int height, int hidden, int focusIndex) {

        menuTexts = new Vector();
        menuTypeList = new Vector();
        menuValues = new Vector();

        if (openLink != null) {
            menuTexts.addElement("Open");
            menuTypeList.addElement(new Integer(commandId));
            menuValues.addElement(openLink);
        }

        for (int i = 0; i < entry.length; i++) {
            menuTexts.addElement(entry[i][0]);
            menuTypeList.addElement(new Integer(commandId));
            menuValues.addElement(entry[i][1]);
        }
        showTooltipMenu(icon, details, x, y, height, hidden, 0, -99);
    }

    /**
     * Builds a menu from parallel label, command and data arrays. The menu height is fixed at 32,
     * and hidden and focusIndex are passed on.
     */
    private void showChoiceMenu(BitmapImage icon, String details, int x, int y,
        String[] labels, int[] commands, Object[] data, int height, int hidden, int focusIndex) {
        int separatorlocation = -99;
        menuTexts = new Vector();
        menuTypeList = new Vector();
        menuValues = new Vector();

        // An empty label marks a separator after the previous entry
        for (int i = 0; i < labels.length; i++) {
            // An empty label is dropped and flags the entry before it to draw a separator. For
            // labels More, Home, "", News the separator follows Home (index 1), and News becomes
            // index 2.
            if (labels[i].equals("")) {
                separatorlocation = i - 1;
            } else {
                menuTexts.addElement(labels[i]);
                menuTypeList.addElement(new Integer(commands[i]));
                menuValues.addElement(data[i]);
            }
        }
        showTooltipMenu(icon, details, x, y, 32, hidden, focusIndex, separatorlocation);
    }

    /**
     * Lays out the menu entries from the shared vectors in a scrolling panel inside an
     * AnimatedSprite window named tooltipmenu. It then sizes, clamps and animates the window into
     * place and adds it on top of the screen.
     */
    private void showTooltipMenu(BitmapImage headerIcon, String headerText, int x, int y, int height, int hidden, int focusIndex, int separatorlocation) {
        // The widget focused before the menu opened is kept on the window so that closeTooltip can
        // give focus back to it.
        Widget control = screen.findActive();

        contentWidth();
        BitmapImage background = SlideItem.background;

        int padding = 2;
        if (jogdialAvailable) {
            padding = 4;
        }
        LayoutPanel menu =
            new LayoutPanel("tooltipMenuContent", 0, 0, contentWidth(), 1000, 2, 1, 0, padding);
        menu.setScrollEnabled(false, true);

        int maxWidth = 0;
        int totalHeight = 0;
        FontFrame font = FrameTable.normalFrame;
        int bottomBarHeight = SkinImages.bottomBar.getHeight();

        // An optional header with icon and text sits above the entries, followed by an 8-pixel
        // spacer counted in the height.
        if (headerIcon != null || headerText != null) {
            Widget header = TooltipManager.buildTooltip(headerIcon, headerText, contentWidth(), 0xff000000, 0);
            menu.addChild(header);
            maxWidth = header.getWidth();
            totalHeight = 0 + header.getHeight();

            menu.addChild(new Widget("", 0, 0, 8, 8));
            totalHeight += 8;
        }

        for (int i = 0; i < menuTexts.size(); i++) {
            boolean skipWordWrap = false;
            int type = ((Integer)menuTypeList.elementAt(i)).intValue();

            // Entries that open further menus (commands 18, 19 and 21) are not word-wrapped.
            if (type == 19 || type == 18 || type == 21) {
                skipWordWrap = true;
            }

            Widget item =
                new WrappedText((String)menuTexts.elementAt(i),
                (String)menuTexts.elementAt(i),
                font,
                contentWidth(),
                skipWordWrap, i == separatorlocation);

            item.setSelected(true);
            item.setCommand(this, -1, ((Integer)menuTypeList.elementAt(i)).intValue(), menuValues.elementAt(i));
            menu.addChild(item);
            if (i == focusIndex) {
                item.setActive(true);
            }
            maxWidth = Math.max(item.getWidth(), maxWidth);
            totalHeight += item.getHeight();
        }

        // The list is capped at the screen height minus the bottom bar and 32 pixels; taller
        // content scrolls inside the panel.
        int menuHeight = Math.min(getHeight() - bottomBarHeight - 32, totalHeight);

        menu.setWidth(maxWidth);
        menu.setHeight(menuHeight);

        // Every entry is widened to the widest one so that highlights line up.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChild(i) instanceof WrappedText) {
                menu.getChild(i).setWidth(maxWidth);
            }
        }

        // Dismissing the window runs command 7, which closes one menu.
        AnimatedSprite window = new AnimatedSprite("tooltipmenu", 20, 20, 400, 100, 2, background);
        window.setCommand(this, -1, 7, null);

        window.addChild(menu);

        window.setWidth(maxWidth + 16);
        window.setHeight(height);
        window.setPreviousFocus(control);

        maxWidth += 16;
        menuHeight += 16;

        int startY = y;
        // The window is clamped to the screen horizontally and kept above the bottom bar. For a
        // 240-pixel screen and a 216-pixel menu at x=100, menuX becomes min(100, 240-216) = 24.
        int menuX = Math.min(Math.max(x, 0), getWidth() - maxWidth);
        int menuY = Math.min(Math.max(y, 0), getHeight() - bottomBarHeight - menuHeight);

        // With hidden 1 the menu starts fully off the left edge at its final y and slides right.
        // Otherwise it animates from the requested y, before clamping, to the clamped position.
        if (hidden == 1) {
            // Slide in from the left edge
            window.setX(-maxWidth);
            window.setY(menuY);
            window.setWidth(maxWidth);
            window.setHeight(menuHeight);
            window.animateTo(menuX, menuY, maxWidth, menuHeight);
        } else {
            window.setX(menuX);
            window.setY(startY);
            window.animateTo(menuX, menuY, maxWidth, menuHeight);
        }

        // The status tooltip panel is removed and the screen deactivated before the menu is added,
        // so the menu takes input.
        screen.removeChild(TooltipManager.getPanel());
        screen.setActive(false);
        screen.addChild(window);
        screen.markDirty();
    }

    // ---- Text input ----

    public final void onTextInput(int inputType, String value) {
        // Type 1 fills the focused HTML input. Type 2 is a new server address, which resets the
        // cache and user, reloads home with a fresh history and saves the new address.
        switch (inputType) {
        case 1:
            if (browserView != null) {
                browserView.setInputText(value);
            }
            break;
        case 2:
            showStatus("Changing server to:\n" + value);
            fetcher.setServiceAddress(value);
            fetcher.getResponseCache().clearAll();
            fetcher.updateActiveAddress();
            setUserId("--NO-USER--");
            navigate("vallalia:home", true, 2);
            saveSettings();
            break;
        default:
            break;
        }
    }

    // ---- Page state and navigation helpers ----

    private void stopTileAnimations() {
        if (gridTiles != null) {
            for (int i = 0; i < gridTiles.length; i++) {
                gridTiles[i].setAnimated(false);
            }
        }
    }

    private int selectedTileIndex() {
        // Returns 0 both when tile 0 is active and when no tile is, so callers also check isActive
        // on the tile.
        if (gridTiles != null) {
            for (int i = 0; i < gridTiles.length; i++) {
                if (gridTiles[i].isActive()) {
                    return i;
                }
            }
        }
        return 0;
    }

    public final void rememberActiveIndex(int index) {
        // Stored under the current page's form action, which fillGridWindow and layoutPage read
        // back when the page is laid out again. currentPage must be non-null.
        rememberSelection(currentPage.getFormAction(), index);
        rememberSelection(currentPage.getFormAction(), index);
    }

    private ProgressItem findTitleWindow() {
        // Finds the progress title, which exists in the top bar and in the loading window, so the
        // same calls work in either state. Returns null without a screen.
        if (screen != null) {
            return (ProgressItem)screen.findByName("title");
        }
        return null;
    }

    /**
     * Called before each load. Starts the title's connecting display, clears the skin-changed flag
     * and the loaded flag, starts empty image and page lists, and drops the previous pageScreen
     * and apps page.
     */
    public final void beginPageLoad() {
        if (findTitleWindow() != null) {
            findTitleWindow().startConnecting();
        }
        SkinImages.changed = false;
        pageLoaded = false;

        imageKeys = new Vector();
        imageValues = new Vector();
        pageScreen = null;
        appsPage = null;
    }

    private void showPageError(String details) {
        if (findTitleWindow() != null) {
            findTitleWindow().reset();
        }

        // A failure while the loading screen is up (state 102) switches to the connection error
        // screen (103); elsewhere the message appears as status.
        switch (activeState) {
            case 102:
                pendingState = 103;
                break;
            default:
                showStatus(details);
                break;
        }
        stopTileAnimations();
    }

    public final void onAccessDenied() {
        showPageError("Network access denied by the user...");
    }

    public final void onNetworkError(String message) {
        System.out.println("VallaliaView::callbackNetworkError:" + message);
        DebugConsole.log("A network error has occured... " + message);
        showPageError("A network error has occured... " + message);
    }

    public final void onRequestCancelled() {
        // Cancelling stops the progress title and the tile animations and gives a vibration, but
        // leaves the current page and state unchanged.
        showStatus("Operation was cancelled...");
        vallalia.vibrate();
        if (findTitleWindow() != null) {
            findTitleWindow().reset();
        }
        stopTileAnimations();
    }

    public final void showProgress(int current, int max) {
        if (findTitleWindow() != null) {
            findTitleWindow().setProgress(current, max);
        }
    }

    /**
     * Every arrival is recorded under its link. Pages are then routed by form action:
     * vallalia:promotion, skin URLs (which also apply the font size), application URLs, and
     * otherwise the current page, whose title has its entities decoded and which sets pageLoaded.
     */
    public final void addPage(String link, PageDocument page) {
        imageKeys.addElement(link);
        imageValues.addElement(page);
        if (page.getFormAction().equals("vallalia:promotion")) {
            promotionPage = page;
        } else if (ContentFetcher.isSkinUrl(page.getFormAction())) {
            skinPage = page;
            applySkinFontSize(skinPage);
        } else if (ContentFetcher.isApplicationsUrl(page.getFormAction())) {
            appsPage = page;
        } else {
            currentPage = page;
            if (currentPage.getTitle() != null) {
                currentPage.setTitle(CssValues.decodeEntities(currentPage.getTitle()));
            }
            pageLoaded = true;
        }
    }

    public final void addImage(String link, BitmapImage image) {
        imageKeys.addElement(link);
        imageValues.addElement(image);
        // The skin page received so far gets the chance to use each incoming image.
        SkinImages.applySkin(skinPage, link, image);
    }

    public final void openExternalUrl(String url) {
        vallalia.openUrl(url);
    }

    /**
     * Reads squares whose text contains SKIN_FONT_SIZE and takes the number after the last '='. It
     * selects the last normal frame whose size is at most that number; "SKIN_FONT_SIZE=14" picks
     * the last frame with size 14 or less. If none fits, the previous index, initially 0, is used,
     * and a bad number leaves the frame unchanged.
     */
    private void applySkinFontSize(PageDocument page) {
        try {
            int index = 0;
            for (int i = 0; i < page.getSquares().length; i++) {
                String attribute = page.getSquares()[i].getText();
                if (attribute.indexOf("SKIN_FONT_SIZE") >= 0) {
                    try {
                        String size = attribute.substring(attribute.lastIndexOf('=') + 1, attribute.length());
                        int maxSize = Integer.parseInt(size);
                        for (int j = 0; j < FrameTable.normalFrames.length; j++) {
                            if (FrameTable.normalFrames[j].getSize() <= maxSize) {
                                index = j;
                            }
                        }
                        FrameTable.selectFrame(index);
                    } catch (Exception e) {
                        System.out.println("Exception" + e);
                    }
                } else {
                    attribute.indexOf("SKIN_DEBUG");
                }
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
            DebugConsole.log("applySkinFontSize: " + e);
        }
    }

    /**
     * Applies every stored image to the widgets under the container: the page background to the
     * grid, the page icon to the top bar, square icons to grid children by index, apps icons to
     * the apps items and everything to the HTML view. Non-image entries are skipped.
     */
    private void applyPageImages(LayoutPanel container) {
        for (int i = 0; i < imageKeys.size(); i++) {
            String url = (String)imageKeys.elementAt(i);
            Object value = imageValues.elementAt(i);
            if (value instanceof BitmapImage) {
                BitmapImage image = (BitmapImage)value;

                if (currentPage != null) {
                    if (url.equals(currentPage.getBackgroundImage())) {
                        pageImage = image;

                        // Only the plain grid shows the background, scaled in place to exactly the
                        // grid's pixel size; 12 columns of 20-pixel tiles over 10 rows need
                        // 240x200.
                        if (gridIconMode == false && listMode == false) {
                            BitmapImage resizeImage = pageImage;
                            int targetWidth = tileSize * gridColumns;
                            int targetHeight = tileSize * (lastRow + 1);
                            if (resizeImage.getWidth() != targetWidth || resizeImage.getHeight() != targetHeight) {
                                resizeImage.scale(targetWidth, targetHeight);
                            }

                            LayoutPanel grid = (LayoutPanel)container.findByName("grid");
                            if (grid != null) {
                                grid.setBackgroundTile(resizeImage, 2);
                            }
                        }
                    } else if (url.equals(currentPage.getIconImage())) {
                        ImageItem titleIcon = (ImageItem)container.findByName("TopbarIcon");

                        if (titleIcon != null) {
                            titleIcon.setImage(image);
                        }
                    } else if (currentPage.getSquares() != null && gridTiles != null) {
                        LayoutPanel grid = (LayoutPanel)container.findByName("grid");

                        if (grid != null) {
                            for (int j = 0; j < currentPage.getSquares().length && j < grid.getChildCount(); j++) {
                                if (url.equals(currentPage.getSquares()[j].getIconUrl())) {
                                    if (image != null) {
                                        // Square icons are scaled to a width of scaled(32) and
                                        // keep their aspect ratio. On 240x320 that width is 22, so
                                        // a 48x36 icon becomes 22x16.
                                        int iconWidth = scaled(32);
                                        int iconHeight = (iconWidth * image.getHeight()) / image.getWidth();
                                        image.scale(iconWidth, iconHeight);
                                    }

                                    if (grid.getChild(j) instanceof IconItem) {
                                        ((IconItem)grid.getChild(j)).setIcon(image);
                                    } else if (grid.getChild(j) instanceof MenuItem) {
                                        ((MenuItem)grid.getChild(j)).setIcon(image);
                                    }
                                }
                            }
                        }
                    }
                }

                // A URL may match either the normal or the selected icon of an apps square, and
                // the first match decides which one it sets.
                if (appsPage != null && appItems != null && appsPage.getSquares() != null) {
                    for (int j = 0; j < appsPage.getSquares().length && j < appItems.length; j++) {
                        if (url.equals(appsPage.getSquares()[j].getIconUrl())) {
                            appItems[j].setNormalIcon(image);
                        } else if (url.equals(appsPage.getSquares()[j].getSelectedIconUrl())) {
                            appItems[j].setSelectedIcon(image);
                        }
                    }
                }
                if (browserView != null) {
                    browserView.updateImage(url, image);
                }
            }
        }
    }

    /**
     * Consecutive repeats are dropped and different messages are joined with newlines. "A", "A",
     * "B" gives "A\nB", but "A", "B", "A" gives "A\nB\nA".
     */
    public final void appendMessage(String message) {
        if (pendingMessage == null) {
            pendingMessage = message;
        } else if (message.equals(lastMessage) == false) {
            pendingMessage = pendingMessage + "\n" + message;
        }
        lastMessage = message;
    }

    public final void updateUserId(String id) {
        setUserId(id);
    }

    public final void setJogdialAvailable(boolean enabled) {
        jogdialAvailable = enabled;
        DebugConsole.log("HasJogdial from server:" + jogdialAvailable);
    }

    /**
     * Builds pageScreen for currentPage from scratch. Content pages get an HTML view with an
     * optional soft-key bar. Tile pages get a tab bar, the grid or list, and a bottom bar with the
     * apps strip. It returns before the screen is shown; onStep's state handling then slides it
     * in.
     */
    private void layoutPage() {
        pageScreen = createFullWindow();

        pageScreen.addChild(createMainWindow());

        // The menu order is reversed once per page, and the flag on the page stops a relayout,
        // such as after a resize, from reversing it back.
        if (currentPage.getMenus() != null && !currentPage.isMenusReversed()) {
            currentPage.setMenusReversed(true);
            MenuNode[] nodes = currentPage.getMenus();
            int left = 0;
            int right = nodes.length - 1;

            while (left < right) {
                MenuNode temp = nodes[left];
                nodes[left] = nodes[right];
                nodes[right] = temp;
                left++;
                right--;
            }
        }

        if (appsPage != null) {
            appsPanel = createAppMenu(appsPage, getWidth(), SkinImages.bottomBar.getHeight());
        }
        pageTitle = currentPage.getTitle();

        // Content branch: the HTML view fills the content area minus the soft-key bar. Previous,
        // Grid and Next links are appended to the HTML before parsing, and the view is stored so
        // images and input reach it.
        if (currentPage.getContent() != null) {
            SlideTransition contentTransition = (SlideTransition)pageScreen.findByName("contentTransitionWindow");
            int width = contentTransition.getWidth();
            int height = contentTransition.getHeight();

            LayoutPanel softKeyBar = null;

            if (useSoftKeys) {
                softKeyBar = new LayoutPanel("", 0, 0,
                    getWidth(),
                    SkinImages.topBar.getHeight(),
                    1, 3, 0, 0);
                softKeyBar.setBackgroundTile(SkinImages.topBar, 1);

                Widget softKey = new TabItem("menu", softKeyBar.getHeight(), "Menu", FrameTable.normalFrame, 0xffffffff);
                softKey.setCommand(this, -1, 65553, null);
                softKey.setKey(-6);
                softKey.setSelected(false);
                softKeyBar.addChild(softKey);

                softKey = new TabItem("menu", softKeyBar.getHeight(), "Back", FrameTable.normalFrame, 0xffffffff);
                softKey.setCommand(this, -1, 65550, null);
                softKey.setKey(-7);
                softKey.setSelected(false);
                softKeyBar.addChild(softKey);
            }

            LayoutPanel container = new LayoutPanel("", 0, 0, width, height, 2, 1, 1, 0);

            // The bar's height is taken from the view only, so the soft keys sit below the dotted
            // view panel inside the same container.
            if (useSoftKeys) {
                height -= softKeyBar.getHeight();
            }

            com.vallalia.browser.BrowserScreen view = new com.vallalia.browser.BrowserScreen(vallalia, autoText, this, width, height);
            LayoutPanel viewPanel = new DottedPanel("", 0, 0,
                view.getWidth(),
                view.getHeight(),
                2, 1, 1, 0);
            viewPanel.addChild(view);

            container.addChild(viewPanel);

            if (useSoftKeys) {
                container.addChild(softKeyBar);
            }

            this.browserView = view;
            browserView.setCurrentUrl(currentPage.getFormAction());

            HtmlRenderer renderer = new HtmlRenderer();
            System.currentTimeMillis();
            String pageContent = currentPage.getContent() + updateLinkButtons();

            view.setDocument(renderer.parse(pageContent, view), exporter);

            contentTransition.start(container, 2, 0);
            container.setActive(true);

            ((SlideTransition)pageScreen.findByName("TopbarTransitionWindow")).start(
                createTopbar(currentPage.getTitle(), SkinImages.topIcon), 2, 0);
            applyPageImages(pageScreen);
            browserView.centerCursor();
            return;
        }

        // Tile branch: the content area is split into tab bar, grid area and bottom bar, and
        // computeGridLayout is run for the grid area before any grid is built.
        SlideTransition contentTransition = (SlideTransition)pageScreen.findByName("contentTransitionWindow");
        int width = contentTransition.getWidth();
        int height = contentTransition.getHeight();
        LayoutPanel mainwindow =
            new LayoutPanel("", 0, 0, width, height, 2, 0, 0, 7);

        SlideTransition tabWindow = new SlideTransition("TabbarTransitionWindow", 0, 0, width, SkinImages.tabListBar.getHeight());
        tabWindow.setBackgroundTile(SkinImages.tabListBar, 1);

        LayoutPanel bottombarWindow = new LayoutPanel("bottombar", 0, 0,
            width, SkinImages.bottomBar.getHeight(), 1, 3, 0, 0);
        bottombarWindow.setBackgroundTile(SkinImages.bottomBar, 1);

        int appsWidth = width;
        Widget menuKey = new TabItem("menu", bottombarWindow.getHeight(), "Menu", FrameTable.normalFrame, 0xffffffff);
        menuKey.setCommand(this, -1, 65553, null);
        menuKey.setKey(-6);
        menuKey.setSelected(false);

        Widget backKey = new TabItem("back", bottombarWindow.getHeight(), "Back", FrameTable.normalFrame, 0xffffffff);
        backKey.setCommand(this, -1, 65550, null);
        backKey.setKey(-7);
        backKey.setSelected(false);

        // With soft keys the apps strip loses the width of both key tabs; Back is added after the
        // strip, so it sits on the right.
        if (useSoftKeys) {
            bottombarWindow.addChild(menuKey);
            appsWidth = appsWidth - menuKey.getWidth() - backKey.getWidth();
        }

        bottombarWindow.addChild(new SlideTransition("appsWindow", 0, 0, appsWidth, SkinImages.bottomBar.getHeight()));

        if (useSoftKeys) {
            bottombarWindow.addChild(backKey);
        }

        gridViewWidth = mainwindow.getWidth();
        gridViewHeight =
            mainwindow.getHeight() - tabWindow.getHeight() -
                bottombarWindow.getHeight();

        SlideTransition mainGridWindow =
            new SlideTransition("gridcontenttransitionwindow", 0, 0, getWidth(), gridViewHeight);
        mainGridWindow.setBackgroundColor(true, 0xff000000);

        computeGridLayout(gridViewWidth, gridViewHeight, wantedTileCount());

        mainwindow.addChild(tabWindow);
        mainwindow.addChild(mainGridWindow);
        mainwindow.addChild(bottombarWindow);
        contentTransition.start(mainwindow, 2, 0);

        ((SlideTransition)pageScreen.findByName("TopbarTransitionWindow")).start(
            createTopbar(currentPage.getTitle(), SkinImages.topIcon), 2, 0);

        SlideTransition tabTransition = (SlideTransition)pageScreen.findByName("TabbarTransitionWindow");

        TabNode[] tabs = currentPage.getTabs();

        LayoutPanel tabBar = new LayoutPanel("tabbar", 0, 0,
            getWidth(), SkinImages.tabListBar.getHeight(),
            1, 1, 0, 4);
        tabBar.setScrollEnabled(true, false);

        boolean separate = false;

        // One tab per TabNode, with a divider image, or "|" when the skin has none, between
        // neighbours. Each tab runs command 13 with its link.
        for (int i = 0; i < tabs.length; i++) {
            String tabName = "tab" + i;

            if (separate) {
                Widget separateMarker;

                if (SkinImages.divider != null) {
                    separateMarker = new ImageItem("", SkinImages.divider, null, 0, 0);
                } else {
                    separateMarker = new TextItem("", "|", FrameTable.normalFrame, getWidth() * 9 / 10, 0, 0xffffffff, 0xff555555);
                }

                tabBar.addChild(separateMarker);
            }

            String link = tabs[i].getLink();
            // A vallalia:gridviews: tab that parses is changed into a gridaction link that cycles
            // views and shows the current view's label. One that fails to parse is skipped, so no
            // tab is added for it.
            if (link.indexOf("vallalia:gridviews:") != -1) {
                if (parseGridViews(link, tabName) == false) {
                    continue;
                }
                gridViewsPending = false;
                tabs[i].setLink("vallalia:gridaction:");
                // If the remembered index is past the parsed list, the first view's mode is
                // applied and the index restarts at 0.
                if (gridIndex >= gridParams.size()) {
                    String action = (String)gridActions.elementAt(0);

                    if ("vallalia:gridaction:list".equals(action)) {
                        setListMode(true);
                    }
                    if ("vallalia:gridaction:icon".equals(action)) {
                        setGridIconMode(true);
                    }
                    if ("vallalia:gridaction:grid".equals(action)) {
                        setGridIconMode(false);
                    }
                    gridIndex = 0;
                }

                tabs[i].setText((String)gridParams.elementAt(gridIndex));
            }

            TabItem tabsItem = new TabItem(tabName, SkinImages.tabListBar.getHeight(), tabs[i].getText(), FrameTable.normalFrame, -1);
            tabsItem.setIcons(SkinImages.tabListBarHover, SkinImages.tabListBarOn);

            tabsItem.setId(tabs[i].getId());
            tabsItem.setSelected(true);
            tabsItem.setCommand(this, -1, tabs != null ? 13 : 0, tabs != null ? tabs[i].getLink() : null);
            tabBar.addChild(tabsItem);
            separate = true;
        }
        tabTransition.start(tabBar, 2, 0);

        SlideTransition gridTransition = (SlideTransition)pageScreen.findByName("gridcontenttransitionwindow");
        LayoutPanel content;

        // In list mode the remembered row is restored. In grid mode the remembered tile is focused
        // if it was filled, or else tile 0 if that one is filled.
        if (listMode) {
            content = createGridWindow(gridTransition.getWidth(), gridTransition.getHeight());
            fillGridWindow(content, currentPage, false, true);
            fillGridWindow(content, promotionPage, true, true);
        } else {
            content = createGridPanel(gridTransition.getWidth(), gridTransition.getHeight());

            fillGridTiles(gridTiles, currentPage, null);
            fillBottomTiles(gridTiles, promotionPage);

            // Restore the tile that was selected last time on this page
            int indexAt = selectionIndexFor(currentPage.getFormAction());
            if (indexAt >= 0 && indexAt < gridTiles.length) {
                if (gridTiles[indexAt].isSelected() == false) {
                    indexAt = 0;
                }
                if (gridTiles[indexAt].isSelected()) {
                    gridTiles[indexAt].setActive(true);
                }
            }
        }

        gridTransition.start(content, 2, 0);

        SlideTransition appsWindow = (SlideTransition)pageScreen.findByName("appsWindow");

        if (appsPage != null) {
            appsPanel = createAppMenu(appsPage, appsWindow.getWidth(), appsWindow.getHeight());
        }
        if (appsPanel != null) {
            appsPanel.setActive(false);
            appsPanel.setWidth(appsWindow.getWidth());
            appsWindow.start(appsPanel, 2, 0);
        }
        applyPageImages(pageScreen);

        LayoutPanel grid;
        // The assignment inside the condition runs only in list mode. The list scrolls to its
        // focused row when the grid panel is active.
        if (listMode && (grid = (LayoutPanel)content.findByName("grid")).isActive()) {
            grid.scrollToFocused();
        }
        pageScreen.setActive(true);
    }

    // Builds the Previous / Grid / Next links appended below page content
    private String updateLinkButtons() {
        // Builds the links only when the current page's URL is among the recorded tile links and
        // has a neighbour. For pageLinks [A, B, C] with B current, it yields Previous to A, Grid
        // to gridUrl and Next to C, separated by "..", between horizontal rules.
        String links = "";
        if (pageLinks == null) {
            return links;
        }
        int index = indexOfPage(currentPage.getFormAction());
        if (index == -1) {
            return links;
        }
        String previous = null;
        String next = null;
        if (pageLinks.size() - 1 > index - 1 && index - 1 >= 0) {
            previous = (String)pageLinks.elementAt(index - 1);
        }
        if (pageLinks.size() - 1 >= index + 1) {
            next = (String)pageLinks.elementAt(index + 1);
        }
        if (previous == null && next == null) {
            return links;
        }
        links = links + "<hr><center>";
        if (previous != null) {
            links = links + "<a href=\"" + previous + "\">Previous</a>" + "..";
        }
        if (gridUrl != null) {
            links = links + "<a href=\"" + gridUrl + "\">Grid</a>" + "..";
        }
        if (next != null) {
            links = links + "<a href=\"" + next + "\">Next</a>";
        }
        return links + "<hr></center>";
    }

    public final void removeImages() {
        // Runs backwards so that removing an entry does not skip the next one. Page entries stay;
        // only images are dropped.
        for (int i = imageKeys.size() - 1; i >= 0; i--) {
            if (imageValues.elementAt(i) instanceof BitmapImage) {
                imageKeys.removeElementAt(i);
                imageValues.removeElementAt(i);
            }
        }
    }

    public final void queueNavigation(int mode, String url, PageEntry request, boolean reset) {
        // Called from the fetcher side; it only stores the result and sets the flag, and onStep
        // applies it. A second call before the next step overwrites the first.
        navPending = true;
        navMode = mode;
        navUrl = url;
        navRequest = request;
        navReset = reset;
    }

    private void showStatus(String message) {
        // Status text is a pinned tooltip, which the next key or pointer event unpins.
        TooltipManager.pinText(message);
    }

    private String loadStoredUserId() {
        // Reads one UTF string from the umcuuid record and returns null when the record is missing
        // or unreadable.
        try {
            byte[] data = RecordStorage.readRecord("umcuuid");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String value = dis.readUTF();
                bais.close();
                return value;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private void saveSettings() {
        // Writes the five settings in the exact order that command 8 reads them back. It needs
        // fetcher and recordStorage, and a failure is only printed.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(userId);
            dos.writeUTF(fetcher.getServiceAddress());
            dos.writeBoolean(listMode);
            dos.writeBoolean(jogdialAvailable);
            dos.writeBoolean(gridIconMode);
            recordStorage.writeRecord("settings2", baos.toByteArray(), false);
        } catch (Exception e) {
            System.out.println("Error saving settings");
        }
    }

    private void buildRecentMenu() {
        // The submenu entries of the page menus, followed by "Open recent" for the history list.
        Vector labels = new Vector();
        Vector commands = new Vector();
        Vector values = new Vector();

        collectRecentItems(labels, commands, values, false, true);
        labels.addElement("Open recent");
        commands.addElement(new Integer(21));
        values.addElement(null);
        int size = commands.size();

        menuLabels = new String[size];
        menuTypes = new int[size];
        menuData = new Object[size];

        for (int i = 0; i < size; i++) {
            menuLabels[i] = (String)labels.elementAt(i);
            menuTypes[i] = ((Integer)commands.elementAt(i)).intValue();
            menuData[i] = values.elementAt(i);
        }
    }

    /**
     * For each page menu, either the menu itself when it has no children (if includeTarget) or its
     * children (if includeSubmenu) are added, each with command 20 and the node as data.
     */
    private void collectRecentItems(Vector labels, Vector commands, Vector values, boolean includeTarget, boolean includeSubmenu) {
        MenuNode[] nodes = null;

        if (currentPage != null) {
            nodes = currentPage.getMenus();
        }

        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                Vector children = nodes[i].children;
                if (children.size() <= 0) {
                    if (includeTarget) {
                        labels.addElement(nodes[i].getTitle());
                        commands.addElement(new Integer(20));
                        values.addElement(nodes[i]);
                    }
                } else if (includeSubmenu) {
                    for (int j = 0; j < children.size(); j++) {
                        MenuNode entry = (MenuNode)children.elementAt(j);
                        labels.addElement(entry.getTitle());
                        commands.addElement(new Integer(20));
                        values.addElement(entry);
                    }
                }
            }
        }
    }

    /**
     * Builds the menu arrays for one level of service links, optionally preceded by More and the
     * page's leaf menus. An empty separator label is inserted only when something came before the
     * links.
     */
    private void buildMenu(int parentId, ServiceEntry[] links, boolean showMoreRecent) {
        Vector labels = new Vector();
        Vector commands = new Vector();
        Vector data = new Vector();

        if (showMoreRecent) {
            labels.addElement("More");
            commands.addElement(new Integer(19));
            data.addElement(null);
        }

        if (parentId == -1) {
            collectRecentItems(labels, commands, data, true, false);
        }

        // The separator's index is kept in menuSeparator. For More plus two menus, the separator
        // sits at 3, and after showChoiceMenu drops it the first service link is at index 3.
        if (labels.size() > 0) {
            labels.addElement("");
            commands.addElement(new Integer(0));
            data.addElement("");
            menuSeparator = labels.size() - 1;
        }

        if (links != null) {
            for (int i = 0; i < links.length; i++) {
                // Only entries with this parentId are listed, and the logout link is
                // never listed. An empty link marks a submenu opened with its id (command
                // 18). A link containing "confirm(" opens the exit dialog.
                if (links[i].parentId == parentId && !"vallalia:logout".equals(links[i].link)) {
                    labels.addElement(links[i].caption);

                    if (links[i].link.length() < 1) {
                        commands.addElement(new Integer(18));
                        data.addElement(new Integer(links[i].id));
                    } else if (links[i].link.trim().toLowerCase().indexOf("confirm(") >= 0) {
                        commands.addElement(new Integer(22));
                        data.addElement(null);
                    } else {
                        commands.addElement(new Integer(13));
                        data.addElement(links[i].link);
                    }
                }
            }
        }

        int size = commands.size();

        menuLabels = new String[size];
        menuTypes = new int[size];
        menuData = new Object[size];

        for (int i = 0; i < size; i++) {
            menuLabels[i] = (String)labels.elementAt(i);
            menuTypes[i] = ((Integer)commands.elementAt(i)).intValue();
            menuData[i] = data.elementAt(i);
        }
    }

    private Widget findTooltip() {
        // Open menus are found by the name given in showTooltipMenu; if several are open the first
        // match is returned.
        return screen.findByName("tooltipmenu");
    }

    private boolean isTooltipOpen() {
        return findTooltip() != null;
    }

    /**
     * Removes the first open menu, or with closeAll every open menu, giving focus back to the
     * widget saved when each was opened. Returns whether any menu was closed, which back handling
     * uses to decide whether to go back in history.
     */
    public final boolean closeTooltip(boolean closeAll) {
        boolean closed = false;
        Widget control;

        do {
            if ((control = screen.findByName("tooltipmenu")) != null) {
                closed = true;
                screen.removeChild(control);
                screen.setActive(false);
                Widget target = ((AnimatedSprite)control).getPreviousFocus();
                if (target != null) {
                    target.setActive(true);
                }

                TooltipManager.clearOwner();
                screen.setActive(true);
            }
        } while (control != null && closeAll);
        return closed;
    }

    private int nextMenuX() {
        // A submenu opens scaled(32) to the right of the open menu; with no menu it opens at the
        // cursor.
        Widget tooltip = findTooltip();
        if (tooltip != null) {
            return tooltip.getX() + scaled(32);
        }
        return Widget.getCursorX();
    }

    public final void buildMainMenu() {
        buildMenu(-1, fetcher.getMenuItems(), true);
    }

    private static void rememberSelection(String url, int selection) {
        selectionIndexes.put(url, new Integer(selection));
    }

    private static int selectionIndexFor(String url) {
        // Unknown pages default to index 0, the first tile or row.
        Integer value = (Integer)selectionIndexes.get(url);
        if (value != null) {
            return value.intValue();
        }
        return 0;
    }

    /**
     * Handles "APP" notifications. The APPID parameter is the item index, and the parameters are
     * stored for apps panels built later and applied at once to an existing item. A missing or bad
     * id or an index out of range is caught and printed.
     */
    public final void handleAppData(String command, Hashtable params) {
        try {
            if (command.equals("APP")) {
                Integer appId = Integer.valueOf((String)params.get("APPID"));
                appDataByIndex.put(appId, params);
                if (appItems != null) {
                    appItems[appId.intValue()].applyNotification(params);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
