/*
 * Holds child widgets at absolute screen positions, places them as a row, a column or a grid
 * inside the panel's bounds, and scrolls them by moving every child by the scroll change. Adding a
 * child, resizing or relayout runs updateBounds, arrangeChildren and updateBounds again, so
 * content size and viewport are rebuilt from the newest child positions. Arrow keys go to the
 * children first, then move focus among children whose isSelected is true, and start an eased
 * one-second scroll that update() advances frame by frame. Pointer drags scroll at once, and a
 * release flings by the measured speed. paint clips to the panel and draws background, children
 * and scrollbars.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A container panel that arranges child widgets linearly, in a grid, or with scrolling.
 * Supports automatic layout of children and smooth scrolling animations.
 */
public class LayoutPanel extends Widget {
    // Layout direction/arrangement mode
    private int layoutType;

    // Horizontal alignment of the children
    private int mainAlign;

    // Vertical alignment of the children
    private int crossAlign;

    // Navigation flags: 1 wraps left/right, 2 wraps up/down, 4 lets left/right move across rows
    private int flags;

    // Number of columns used for layout and key navigation
    private int columns;

    // Number of rows used for layout
    private int rows;

    // Whether scrollbars should be drawn
    private boolean hasScrollbars;

    // Width of the scroll bar
    private int scrollbarWidth;

    // Bar color of the scroll bar
    private int barColor;

    // Track color of the scroll bar
    private int trackColor;

    // Whether this LayoutPanel has its background painted
    private boolean hasBackground;

    // Background color of this LayoutPanel
    private int backgroundColor;

    // Background image behind the LayoutPanel
    private BitmapImage backgroundTile;

    // Background tile mode
    private int tileMode;

    // Whether this LayoutPanel has horizontal scrolling
    private boolean horizontalScroll;

    // Whether this LayoutPanel has vertical scrolling
    private boolean verticalScroll;

    // Viewport width used for scrollbar rendering
    private int viewWidth;

    // Viewport height used for scrollbar rendering
    private int viewHeight;

    // Current scroll offsets
    private int scrollX;
    /**
     * Vertical scroll offset in content pixels; children are drawn this far above their unscrolled
     * place.
     */
    private int scrollY;

    // Content size used for scrollbar rendering
    private int contentWidth;
    /**
     * Height of the content in unscrolled coordinates, computed by updateBounds.
     */
    private int contentHeight;

    // Target scroll values used by animation and keyboard scrolling
    private int targetX;
    /**
     * Vertical scroll goal, kept within 0 to contentHeight - viewHeight by scrollTo; key handling
     * steps from it rather than from scrollY.
     */
    private int targetY;

    // Scroll animation start values
    private int animStartX;
    /**
     * Vertical offset at the moment the current animation began.
     */
    private int animStartY;

    // Whether a scroll animation is currently running
    private boolean animating;

    // Scroll animation start and end time in milliseconds
    private long animStartTime;
    /**
     * Set to animStartTime + 1000 by scrollTo; once passed, updateAnimation snaps to the target.
     */
    private long animEndTime;

    // List of child widgets contained in the layout
    private Vector children;

    // Whether children are automatically laid out when added
    private boolean autoLayout = true;

    // Lock shared by all panels, guarding child-list changes and lookups
    private static Object lock = new Object();

    /**
     * Code of the last key seen by any panel, since the field is static; setActive reads it to
     * choose which end of a list gains focus.
     */
    private static int lastKeyCode;

    // Touch tracking samples for velocity scrolling
    private int sampleCount;
    /**
     * Last touch positions and times, oldest first; recordSample keeps at most 16 and drops the
     * oldest when full.
     */
    private int[] sampleX = new int[16];
    private int[] sampleY = new int[16];
    private long[] sampleTime = new long[16];

    /**
     * Creates a layout panel with the specified bounds and layout configuration.
     */
    public LayoutPanel(String n, int x, int y, int w, int h, int layoutType, int mainAlign, int crossAlign, int flags) {
        // The base widget gets the bounds; children added later are placed relative to these
        // coordinates.
        super(n, x, y, w, h);
        this.layoutType = layoutType;
        this.mainAlign = mainAlign;
        this.crossAlign = crossAlign;
        this.flags = flags;
        children = new Vector();
        // setTrackCursor is given false for this panel.
        setTrackCursor(false);
    }

    /**
     * Only flags are set; the applyScroll methods and the key handlers do nothing on an axis whose
     * flag is false.
     */
    public final void setScrollEnabled(boolean h, boolean v) {
        horizontalScroll = h;
        verticalScroll = v;
    }

    public final int getChildCount() {
        return children.size();
    }

    public final Widget getChild(int idx) {
        return (Widget) children.elementAt(idx);
    }

    /**
     * The child's coordinates are taken as relative to the panel and turned into absolute ones,
     * e.g. a child at (5, 10) in a panel at (100, 40) ends up at (105, 50). With autoLayout on,
     * bounds are measured, the children re-placed, then bounds measured again so content size
     * matches the new places.
     */
    public final void addChild(Widget c) {
        synchronized (lock) {
            c.setX(getX() + c.getX());
            c.setY(getY() + c.getY());
            children.addElement(c);
            c.setParent(this);
            if (autoLayout) {
                updateBounds();
                arrangeChildren();
                updateBounds();
            }
        }
    }

    /**
     * Removing a widget that is not a child does nothing. The child is marked dirty before removal
     * so the area it covered is repainted.
     */
    public final void removeChild(Widget c) {
        synchronized (lock) {
            if (!children.contains(c)) {
                return;
            }
            c.markDirty();
            children.removeElement(c);
            c.setParent(null);
            updateBounds();
        }
    }

    /**
     * Searches children from last to first, so the child added last wins; each child's own
     * findActive decides what to return.
     */
    public final Widget findActive() {
        synchronized (lock) {
            Widget w;
            for (int i = children.size() - 1; i >= 0; --i) {
                if ((w = getChild(i).findActive()) != null) {
                    return w;
                }
            }
            return null;
        }
    }

    /**
     * name must not be null because equals is called on it. The panel checks its own name first,
     * then searches children from last to first, descending through nested panels.
     */
    public final Widget findByName(String name) {
        synchronized (lock) {
            if (name.equals(getName())) {
                return this;
            }
            Widget w;
            for (int i = children.size() - 1; i >= 0; --i) {
                if ((w = getChild(i).findByName(name)) != null) {
                    return w;
                }
            }
            return null;
        }
    }

    /**
     * Returns the index of the first child whose isSelected is true, or -1 when none or when there
     * are no children.
     */
    private int indexOfFirstSelectable() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfLastSelectable() {
        for (int i = children.size() - 1; i >= 0; --i) {
            if (getChild(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exactly the given widget among the direct children ends up active and all others inactive;
     * passing a non-child deactivates them all.
     */
    private void setActiveChild(Widget w) {
        for (int i = 0; i < children.size(); ++i) {
            getChild(i).setActive(getChild(i) == w);
        }
    }

    /**
     * Walks children in order and descends into nested panels whether or not they are active; a
     * plain child is returned only if it is active. Returns null when no active leaf exists.
     */
    public final Widget findFirstActive() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i) instanceof LayoutPanel) {
                Widget w;
                LayoutPanel lp = (LayoutPanel) getChild(i);
                if ((w = lp.findFirstActive()) != null) {
                    return w;
                }
            } else if (getChild(i).isActive()) {
                return getChild(i);
            }
        }

        return null;
    }

    /**
     * Returns -1 when no direct child is active.
     */
    private int indexOfFirstActive() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i).isActive()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the width of the layout panel and re-arranges child widgets.
     */
    public final void setWidth(int w) {
        // Children are re-placed for the new width before bounds are measured, so contentWidth and
        // viewWidth match the new layout.
        super.setWidth(w);
        arrangeChildren();
        updateBounds();
    }

    /**
     * Sets the height of the layout panel and re-arranges child widgets.
     */
    public final void setHeight(int h) {
        super.setHeight(h);
        arrangeChildren();
        updateBounds();
    }

    /**
     * Bounds are measured before and after placing children, the same sequence addChild uses with
     * autoLayout on.
     */
    public final void relayout() {
        updateBounds();
        arrangeChildren();
        updateBounds();
    }

    /**
     * Switches to grid layout without re-placing anything; call relayout afterwards. columns also
     * sets the step for up and down keys and the row span for left and right, so it must be
     * positive before any grid layout or key handling.
     */
    public final void setGridSize(int c, int r) {
        layoutType = 3;
        columns = c;
        rows = r;
    }

    /**
     * Nothing happens with no children. Layout type 0 only sets columns and rows and leaves
     * children where they are; the other types set absolute positions from the panel's origin.
     */
    private void arrangeChildren() {
        if (children.size() > 0) {
            int x = 0;
            int y = 0;
            int tw = 0;
            int th = 0;

            // Sums all widths and heights and finds the widest and tallest child; the sums drive
            // the row and column spacing and the maxima give the grid cell size.
            for (int i = 0; i < children.size(); ++i) {
                x += getChild(i).getWidth();
                y += getChild(i).getHeight();
                tw = Math.max(tw, getChild(i).getWidth());
                th = Math.max(th, getChild(i).getHeight());
            }

            switch (layoutType) {
                case 0:
                    columns = 1;
                    rows = children.size();
                    break;
                // Single row: mainAlign chooses the horizontal start and gap, crossAlign the
                // vertical position of each child.
                case 1: {
                    columns = children.size();
                    rows = 1;

                    int xstart = 0;
                    int xskip = 0;
                    // With a panel width of 100 and three children 20 wide (x = 60): 1 starts at
                    // 0, 2 starts at 40, 0 starts at 20, 3 places them at 0, 40, 80, and 4 places
                    // them at 10, 40, 70.
                    if (mainAlign == 1) {
                        xstart = 0;
                        xskip = 0;
                    } else if (mainAlign == 2) {
                        xstart = getWidth() - x;
                        xskip = 0;
                    } else if (mainAlign == 0) {
                        xstart = (getWidth() - x) / 2;
                        xskip = 0;
                    } else if (mainAlign == 3) {
                        xstart = 0;
                        xskip = 0;
                        // A single child gets no gap, which also avoids dividing by zero.
                        if (children.size() > 1) {
                            xskip = (getWidth() - x) / (children.size() - 1);
                        }
                    } else if (mainAlign == 4) {
                        xstart = (getWidth() - x) / (children.size() + 1);
                        xskip = xstart;
                    }

                    // When the children together are wider than the panel, start and gap are held
                    // at 0 so the row overflows to the right instead of starting left of the
                    // panel.
                    if (xstart < 0) {
                        xstart = 0;
                    }

                    if (xskip < 0) {
                        xskip = 0;
                    }

                    for (int i = 0; i < children.size(); ++i) {
                        // Any crossAlign value other than 0, 1 or 2 keeps the child at the panel's
                        // top.
                        int yy = getY();

                        if (crossAlign == 1) {
                            yy = getY();
                        } else if (crossAlign == 0) {
                            yy = getY() + (getHeight() - getChild(i).getHeight()) / 2;
                        } else if (crossAlign == 2) {
                            yy = getY() + getHeight() - getChild(i).getHeight();
                        }

                        getChild(i).setX(getX() + xstart);
                        getChild(i).setY(yy);

                        xstart += getChild(i).getWidth() + xskip;
                    }

                    break;
                }
                // Single column: crossAlign chooses the vertical start and gap, using the same
                // values as the row case but on heights, and mainAlign the horizontal place of
                // each child.
                case 2: {
                    columns = 1;
                    rows = children.size();

                    int ystart = 0;
                    int yskip = 0;
                    // Positions are computed in unscrolled content coordinates and then moved up
                    // by the current scroll, so children keep the offset applyScrollY already gave
                    // them.
                    final int tempScrollY = scrollY;

                    if (crossAlign == 1) {
                        ystart = 0;
                        yskip = 0;
                    } else if (crossAlign == 2) {
                        ystart = getHeight() - y;
                        yskip = 0;
                    } else if (crossAlign == 0) {
                        ystart = (getHeight() - y) / 2;
                        yskip = 0;
                    } else if (crossAlign == 3) {
                        ystart = 0;
                        yskip = 0;
                        // A single child gets no gap, which also avoids dividing by zero.
                        if (children.size() > 1) {
                            yskip = (getHeight() - y) / (children.size() - 1);
                        }
                    } else if (crossAlign == 4) {
                        ystart = (getHeight() - y) / (children.size() + 1);
                        yskip = ystart;
                    }

                    // Content taller than the panel starts at the top with no gap and overflows
                    // downward, where vertical scrolling can reach it.
                    if (ystart < 0) {
                        ystart = 0;
                    }

                    if (yskip < 0) {
                        yskip = 0;
                    }

                    for (int i = 0; i < children.size(); ++i) {
                        int xx = getX();

                        if (mainAlign == 1) {
                            xx = getX();
                        } else if (mainAlign == 0) {
                            xx = getX() + (getWidth() - getChild(i).getWidth()) / 2;
                        } else if (mainAlign == 2) {
                            xx = getX() + getWidth() - getChild(i).getWidth();
                        }

                        getChild(i).setX(xx);
                        getChild(i).setY(getY() + ystart - tempScrollY);

                        ystart += getChild(i).getHeight() + yskip;
                    }

                    // Content height is measured again here because the column layout is the one
                    // that reaches past the panel and feeds scrolling.
                    updateBounds();
                    break;
                }
                case 3:
                    // Cells are tw by th. Only an alignment of 0 centres the grid; any other value
                    // starts it at the panel's edge.
                    int xstart = 0;
                    int ystart = 0;

                    // Example: four columns of 30-pixel cells in a panel 200 wide gives xstart =
                    // (200 - 120) / 2 = 40; a grid wider than the panel starts at 0.
                    if (mainAlign == 0) {
                        xstart = (getWidth() - tw * columns) / 2;
                        if (xstart < 0) xstart = 0;
                    }

                    if (crossAlign == 0) {
                        ystart = (getHeight() - th * rows) / 2;
                        if (ystart < 0) ystart = 0;
                    }

                    // Children fill the grid row by row: with 3 columns, child 4 lands in column 1
                    // of row 1.
                    for (int i = 0; i < children.size(); ++i) {
                        getChild(i).setX(getX() + xstart + (i % columns) * tw);
                        getChild(i).setY(getY() + ystart + (i / columns) * th);
                    }
                    break;
            }
        }
    }

    /**
     * Steps from p by delta within the index range s to e and returns the first child whose
     * isSelected is true, or p if none is found. With loop the index wraps inside the range: s =
     * 0, e = 5, p = 1, delta = -3 gives ((-2 + 6) % 6) + 0 = 4. Without loop, leaving the range
     * returns p.
     */
    private int findNextSelectable(int p, int delta, int s, int e, boolean loop) {
        int idx = p;

        while (true) {
            idx += delta;

            if (loop) {
                int sz = e - s + 1;
                idx = ((idx - s + sz) % sz) + s;
            }

            if (idx < s || idx > e) {
                return p;
            }

            // A row range can reach past the last child in a short final row; such an index ends
            // the search and keeps p.
            if (idx >= children.size()) {
                break;
            }

            if (getChild(idx).isSelected()) {
                return idx;
            }
        }

        return p;
    }

    /**
     * A panel counts as active only through its direct children; its own active state from the
     * base class is not consulted.
     */
    public final boolean isActive() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i).isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children get the key first, from last to first; a child that consumes it ends handling.
     * Otherwise, if a child here is active, the panel moves focus and scrolls for the four arrow
     * codes when type is 0 or 1. The result reports whether the key was used.
     */
    public boolean handleKey(int type, int code) {
        // Stored before the children run, so a child panel that becomes active during this key
        // already sees the direction.
        lastKeyCode = code;

        for (int i = children.size() - 1; i >= 0; --i) {
            if (getChild(i).handleKey(type, code)) {
                return true;
            }
        }

        if (isActive()) {
            if (type == 0 || type == 1) {
                // isActive just returned true, so a direct child is active and this index is not
                // -1.
                final int activeIndex = indexOfFirstActive();
                switch (code) {
                    case Canvas.UP: {
                        // Default move is half a panel up from the current scroll goal. The next
                        // child one row up takes focus only if centring it needs less scrolling
                        // than that. Example: height 200, targetY 300 gives yy 200; a child whose
                        // centred position is 250 takes focus and the scroll goal becomes 250.
                        boolean result = scrollY > 0 && verticalScroll;
                        int yy = targetY - getHeight() / 2;

                        final int next = findNextSelectable(activeIndex, -columns, 0, children.size() - 1, (flags & 2) != 0);
                        if (next != activeIndex) {
                            final Widget child = getChild(next);
                            // Converts the child's centre from screen to content coordinates
                            // (minus getY, plus scrollY) and subtracts half the panel height,
                            // giving the scroll that centres it.
                            final int ny = child.getY() + child.getHeight() / 2 - getY() + scrollY - getHeight() / 2;
                            if (ny > yy) {
                                yy = ny;
                                setActiveChild(getChild(next));
                            }

                            result = true;
                        } else if ((flags & 2) != 0) {
                            result = true;
                        }

                        scrollTo(targetX, yy, true);
                        return result;
                    }
                    case Canvas.DOWN: {
                        // Mirror of UP: scroll half a panel down, or less if the next row's child
                        // can be centred sooner; the key counts as used while more content lies
                        // below the viewport.
                        boolean result = (contentHeight > scrollY + viewHeight) && verticalScroll;
                        int yy = targetY + getHeight() / 2;

                        final int next = findNextSelectable(activeIndex, columns, 0, children.size() - 1, (flags & 2) != 0);
                        if (next != activeIndex) {
                            final Widget child = getChild(next);
                            final int ny = child.getY() + child.getHeight() / 2 - getY() + scrollY - getHeight() / 2;
                            if (ny < yy) {
                                yy = ny;
                                setActiveChild(getChild(next));
                            }

                            result = true;
                        } else if ((flags & 2) != 0) {
                            result = true;
                        }

                        scrollTo(targetX, yy, true);
                        return result;
                    }
                    // Left moves within the current row unless flag 4 is set, in which case it
                    // runs across the whole list. Example: 3 columns and active index 4 give row 1
                    // and range 3 to 5.
                    case Canvas.LEFT: {
                        boolean result = scrollX > 0 && horizontalScroll;
                        int xx = targetX - getWidth() / 2;

                        final int rowStart;
                        final int rowEnd;
                        final int rowIndex = activeIndex / columns;
                        final int next;

                        if ((flags & 4) != 0) {
                            rowStart = 0;
                            rowEnd = children.size() - 1;
                            next = findNextSelectable(activeIndex, -1, rowStart, rowEnd, (flags & 1) != 0);
                        } else {
                            rowStart = rowIndex * columns;
                            rowEnd = (rowIndex + 1) * columns - 1;
                            next = findNextSelectable(activeIndex, -1, rowStart, rowEnd, (flags & 1) != 0);
                        }

                        if (next != activeIndex) {
                            final Widget child = getChild(next);
                            // Same centring as the vertical case, on the horizontal axis.
                            final int nx = child.getX() + child.getWidth() / 2 - getX() + scrollX - getWidth() / 2;

                            if (nx > xx) {
                                xx = nx;
                                setActiveChild(getChild(next));
                            }

                            result = true;
                        }

                        // The scroll goal is always updated, so even without a focus change the
                        // view pans half a panel left.
                        scrollTo(xx, targetY, true);
                        return result;
                    }
                    case Canvas.RIGHT: {
                        // Mirror of LEFT: pans right by half a panel or until the next child is
                        // centred, whichever is nearer.
                        boolean result = (contentWidth > scrollX + viewWidth) && horizontalScroll;
                        int xx = targetX + getWidth() / 2;

                        final int rowStart;
                        final int rowEnd;
                        final int rowIndex = activeIndex / columns;
                        final int next;

                        if ((flags & 4) != 0) {
                            rowStart = 0;
                            rowEnd = children.size() - 1;
                            next = findNextSelectable(activeIndex, 1, rowStart, rowEnd, (flags & 1) != 0);
                        } else {
                            rowStart = rowIndex * columns;
                            rowEnd = (rowIndex + 1) * columns - 1;
                            next = findNextSelectable(activeIndex, 1, rowStart, rowEnd, (flags & 1) != 0);
                        }

                        if (next != activeIndex) {
                            final Widget child = getChild(next);
                            final int nx = child.getX() + child.getWidth() / 2 - getX() + scrollX - getWidth() / 2;

                            if (nx < xx) {
                                xx = nx;
                                setActiveChild(getChild(next));
                            }

                            result = true;
                        }

                        scrollTo(xx, targetY, true);
                        return result;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Scrolls at once, without animation, so the first active leaf found by findFirstActive sits
     * at the vertical centre; the horizontal goal is kept.
     */
    public final void scrollToFocused() {
        final Widget w;

        if ((w = findFirstActive()) != null) {
            int yy = (w.getY() + w.getHeight() / 2 - getY()) + scrollY - getHeight() / 2;
            scrollTo(targetX, yy, false);
        }
    }

    /**
     * When all 16 slots are full the samples shift one place toward the start, dropping the
     * oldest, so the newest always goes at the end.
     */
    private void recordSample(int x, int y, long time) {
        if (sampleCount >= sampleX.length) {
            for (int i = 0; i < sampleX.length - 1; i++) {
                sampleX[i] = sampleX[i + 1];
                sampleY[i] = sampleY[i + 1];
                sampleTime[i] = sampleTime[i + 1];
            }
            sampleCount--;
        }
        sampleX[sampleCount] = x;
        sampleY[sampleCount] = y;
        sampleTime[sampleCount] = time;
        sampleCount++;
    }

    /**
     * Acts only when the panel has something selectable, scrollable or bound to keys and the point
     * lies inside it; then the event is always consumed, whether or not a child takes it.
     */
    public boolean handlePointer(int type, int x, int y, int dx, int dy) {
        if ((isSelected() || hasKeyBinding()) && containsPoint(x, y)) {
            switch (type) {
                case 0: // press
                    // A press restarts sampling and stops any running scroll animation so the
                    // finger takes over.
                    sampleCount = 0;
                    recordSample(x, y, System.currentTimeMillis());
                    animating = false;
                    break;
                case 1: // drag
                    recordSample(x, y, System.currentTimeMillis());
                    // Content moves with the finger: dragging down (positive dy) lowers scrollY.
                    scrollTo(scrollX - dx, scrollY - dy, false);
                    break;
                case 2: // release
                    recordSample(x, y, System.currentTimeMillis());
                    // Fling speed is the movement from the first to the last sample over the
                    // elapsed time, times 640. Example: moving up 100 pixels in 200 ms gives -100
                    // * 320 / 200 = -160, doubled to -320, so the view eases 320 pixels down over
                    // one second. A zero time span is replaced by 25 ms.
                    if (sampleCount > 0 && (verticalScroll || horizontalScroll)) {
                        int deltaX = sampleX[sampleCount - 1] - sampleX[0];
                        int deltaY = sampleY[sampleCount - 1] - sampleY[0];
                        long timeDelta = sampleTime[sampleCount - 1] - sampleTime[0];
                        if (timeDelta <= 0) {
                            timeDelta = 25;
                        }

                        int velX = (int) (deltaX * 320 / timeDelta) << 1;
                        int velY = (int) (deltaY * 320 / timeDelta) << 1;
                        scrollTo(scrollX - velX, scrollY - velY, true);
                    }
                    sampleCount = 0;
                    break;
            }
            // propagate the pointer event to the children
            for (int i = children.size() - 1; i >= 0; --i) {
                if (getChild(i).handlePointer(type, x, y, dx, dy)) {
                    // The size check guards against a child handler having removed children.
                    if ((type != 3) && i < children.size() && getChild(i).isSelected()) {
                        setActiveChild(getChild(i));
                    }
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A later setBackgroundTile call overwrites the fill flag: a null image turns filling off.
     */
    public final void setBackgroundColor(boolean fill, int color) {
        backgroundColor = color;
        hasBackground = fill;
    }

    /**
     * The panel is marked dirty only when image or mode change. A non-null image turns on
     * background drawing.
     */
    public final void setBackgroundTile(BitmapImage img, int mode) {
        if (img != backgroundTile || mode != tileMode) {
            markDirty();
        }
        backgroundTile = img;
        tileMode = mode;
        hasBackground = img != null;
    }

    /**
     * Turning on scrollbars narrows the viewport by the bar width on each overflowing axis, so
     * bounds are measured again at once.
     */
    public final void enableScrollbars(boolean horz, int barColor, int trackColor, int width) {
        hasScrollbars = true;
        this.barColor = barColor;
        this.trackColor = trackColor;
        scrollbarWidth = width;
        updateBounds();
    }

    /**
     * Children hold absolute coordinates, so moving the panel moves each child by the same amount.
     */
    public final void setX(int x) {
        final int diff = x - getX();
        super.setX(x);
        for (int i = 0; i < children.size(); ++i) {
            getChild(i).setX(getChild(i).getX() + diff);
        }
    }

    public final void setY(int y) {
        final int diff = y - getY();
        super.setY(y);
        for (int i = 0; i < children.size(); ++i) {
            getChild(i).setY(getChild(i).getY() + diff);
        }
    }

    /**
     * Content size is the farthest child edge relative to the panel's origin, plus the scroll
     * offset, since scrolled children sit that far back. Example: panel at x 10, scrollX 100,
     * child at 210 with width 50 gives 250, plus 100, so contentWidth is 350.
     */
    private void updateBounds() {
        contentWidth = 0;
        contentHeight = 0;

        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                final Widget w = ((Widget) children.elementAt(i));
                contentWidth = Math.max(contentWidth, w.getX() + w.getWidth() - getX());
                contentHeight = Math.max(contentHeight, w.getY() + w.getHeight() - getY());
            }
        }

        contentWidth += scrollX;
        contentHeight += scrollY;

        viewWidth = getWidth();
        viewHeight = getHeight();

        // A horizontal overflow needs a horizontal bar, which takes its width from the viewport
        // height; a vertical overflow takes it from the viewport width.
        if (hasScrollbars) {
            if (contentWidth > getWidth()) {
                viewHeight -= scrollbarWidth;
            }
            if (contentHeight > getHeight()) {
                viewWidth -= scrollbarWidth;
            }
        }
    }

    /**
     * Clamps to 0 through contentWidth - viewWidth, with 0 winning when content is narrower than
     * the view, and moves each child left by the change. Does nothing when horizontal scrolling is
     * off or the offset is unchanged.
     */
    private void applyScrollX(int xx) {
        if (horizontalScroll) {
            final int nx = Math.max(Math.min(xx, contentWidth - viewWidth), 0);
            if (nx != scrollX) {
                final int diff = nx - scrollX;
                if (children != null) {
                    for (int i = 0; i < children.size(); ++i) {
                        final Widget w = ((Widget) children.elementAt(i));
                        w.setX(w.getX() - diff);
                    }
                }
                scrollX = nx;
                markDirty();
            }
        }
    }

    /**
     * Same as applyScrollX on the vertical axis, moving children up by the change in scrollY.
     */
    private void applyScrollY(int yy) {
        if (verticalScroll) {
            final int ny = Math.max(Math.min(yy, contentHeight - viewHeight), 0);
            if (ny != scrollY) {
                final int diff = ny - scrollY;
                if (children != null) {
                    for (int i = 0; i < children.size(); ++i) {
                        final Widget w = ((Widget) children.elementAt(i));
                        w.setY(w.getY() - diff);
                    }
                }
                scrollY = ny;
                markDirty();
            }
        }
    }

    /**
     * Any running animation is first advanced to the current time, so a new animation starts from
     * where the view really is. Goals are clamped like the applyScroll methods; animated scrolls
     * only record start values and times and move on update calls, while others apply at once.
     */
    private void scrollTo(int xx, int yy, boolean animated) {
        updateAnimation();
        targetX = Math.max(Math.min(xx, contentWidth - viewWidth), 0);
        targetY = Math.max(Math.min(yy, contentHeight - viewHeight), 0);
        if (animated) {
            animStartX = scrollX;
            animStartY = scrollY;
            animating = true;
            animStartTime = System.currentTimeMillis();
            animEndTime = animStartTime + 1000; // 1 second animation
        } else {
            applyScrollX(targetX);
            applyScrollY(targetY);
        }
    }

    /**
     * Deactivation clears all children. Activation without an active child picks a child whose
     * isSelected is true, activates it and scrolls to centre it; if no child qualifies nothing
     * changes.
     */
    public final void setActive(boolean active) {
        super.setActive(active);

        if (!active) {
            for (int i = 0; i < children.size(); ++i) {
                getChild(i).setActive(false);
            }
        } else {
            final int activeIndex = indexOfFirstActive();
            if (activeIndex == -1) {
                // Default choice is the selectable child whose centre is nearest the cursor by
                // horizontal plus vertical distance; on a tie the earlier child stays.
                final int cx = Widget.getCursorX();
                final int cy = Widget.getCursorY();

                int minVal = 0;
                int minIdx = -1;

                for (int i = 0; i < children.size(); ++i) {
                    if (getChild(i).isSelected()) {
                        final int xx = getChild(i).getX() + getChild(i).getWidth() / 2;
                        final int yy = getChild(i).getY() + getChild(i).getHeight() / 2;

                        final int dist = Math.abs(xx - cx) + Math.abs(yy - cy);

                        if (minIdx == -1 || dist < minVal) {
                            minVal = dist;
                            minIdx = i;
                        }
                    }
                }

                int finalIndex = minIdx;

                // vertical list: entering downwards picks the first child, upwards the last
                if (layoutType == 2) {
                    if (lastKeyCode == Canvas.DOWN) {
                        finalIndex = indexOfFirstSelectable();
                    } else if (lastKeyCode == Canvas.UP) {
                        finalIndex = indexOfLastSelectable();
                    }
                }

                // horizontal row: entering rightwards picks the first child, leftwards the last
                if (layoutType == 1) {
                    if (lastKeyCode == Canvas.RIGHT) {
                        finalIndex = indexOfFirstSelectable();
                    } else if (lastKeyCode == Canvas.LEFT) {
                        finalIndex = indexOfLastSelectable();
                    }
                }

                int xx, yy;
                // Flag 4 makes left and right enter from the ends in any layout, overriding both
                // choices above.
                if ((flags & 4) != 0) {
                    if (lastKeyCode == Canvas.RIGHT) {
                        finalIndex = indexOfFirstSelectable();
                    } else if (lastKeyCode == Canvas.LEFT) {
                        finalIndex = indexOfLastSelectable();
                    }
                }

                if (finalIndex != -1) {
                    final Widget c = getChild(finalIndex);
                    c.setActive(true);

                    // Scroll goal that centres the chosen child, in content coordinates, as in
                    // handleKey.
                    xx = c.getX() + c.getWidth() / 2 - getX() + scrollX - getWidth() / 2;
                    yy = c.getY() + c.getHeight() / 2 - getY() + scrollY - getHeight() / 2;
                    scrollTo(xx, yy, true);
                }
            }
        }
    }

    /**
     * True if any child's isSelected is true or the content overflows the viewport, so a
     * scrollable panel with no selectable children still takes pointer events.
     */
    public boolean isSelected() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i).isSelected()) {
                return true;
            }
        }
        if (contentWidth > viewWidth || contentHeight > viewHeight) {
            return true;
        }
        return false;
    }

    /**
     * True if any direct child's hasKeyBinding is true; the panel adds none of its own.
     */
    public final boolean hasKeyBinding() {
        for (int i = 0; i < children.size(); ++i) {
            if (getChild(i).hasKeyBinding()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When off, addChild only attaches children; call relayout or refreshLayout to place them.
     */
    public final void setAutoLayout(boolean enabled) {
        autoLayout = enabled;
    }

    /**
     * Manually refresh layout and content bounds.
     */
    public final void refreshLayout() {
        // Same measure, arrange, measure sequence as relayout.
        updateBounds();
        arrangeChildren();
        updateBounds();
    }

    /**
     * Between start and end times both axes follow SlideTransition.easeOut from start to goal;
     * after the end time they snap to the goal and the animation stops.
     */
    private void updateAnimation() {
        if (animating) {
            final long now = System.currentTimeMillis();
            if (now < animEndTime) {
                applyScrollX(SlideTransition.easeOut(animStartX, targetX, animStartTime, animEndTime, now));
                applyScrollY(SlideTransition.easeOut(animStartY, targetY, animStartTime, animEndTime, now));
            } else {
                applyScrollX(targetX);
                applyScrollY(targetY);
                animating = false;
            }
        }
    }

    /**
     * Called each frame: children update first, then the scroll animation advances, moving the
     * children.
     */
    public void update() {
        super.update();
        for (int i = 0; i < children.size(); ++i) {
            getChild(i).update();
        }
        updateAnimation();
    }

    public void paint(GraphicsContext g) {
        // Drawing is clipped to the panel so scrolled children and background tiles outside it are
        // hidden; the earlier clip is restored at the end.
        saveClip(g);
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        if (intersects(g)) {
            if (hasBackground) {
                if (backgroundTile != null) {
                    switch (tileMode) {
                        // Mode 0 fills with the background colour and draws the image once,
                        // centred.
                        case 0: {
                            g.setColor(backgroundColor);
                            g.fillRect(getX(), getY(), getWidth(), getHeight());
                            g.drawImage(backgroundTile, getX() + (getWidth() - backgroundTile.getWidth()) / 2, getY() + (getHeight() - backgroundTile.getHeight()) / 2);
                            break;
                        }
                        case 1:
                        case 2: {
                            int xbase = 0;
                            int ybase = 0;

                            // Mode 1 shifts the tile grid with the scroll so the background moves
                            // with the content; mode 2 keeps it fixed. Example: tile width 32 and
                            // scrollX 40 give -40 % 32 = -8, so tiles start 8 pixels left of the
                            // panel.
                            if (tileMode == 1) {
                                xbase = -scrollX % backgroundTile.getWidth();
                                if (xbase > 0) {
                                    xbase -= backgroundTile.getWidth();
                                }
                                ybase = -scrollY % backgroundTile.getHeight();
                                if (ybase > 0) {
                                    ybase -= backgroundTile.getHeight();
                                }
                            }

                            // Tiles repeat until they pass the panel's width and height; the clip
                            // cuts off the overhang.
                            for (int y = ybase; y < getHeight(); y += backgroundTile.getHeight()) {
                                for (int x = xbase; x < getWidth(); x += backgroundTile.getWidth()) {
                                    g.drawImage(backgroundTile, getX() + x, getY() + y);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    g.setColor(backgroundColor);
                    g.fillRect(getX(), getY(), getWidth(), getHeight());
                }
            }

            // Children paint in list order, so later children draw on top.
            if (children != null) {
                for (int i = 0; i < children.size(); ++i) {
                    ((Widget) children.elementAt(i)).paint(g);
                }
            }

            if (hasScrollbars) {
                // viewWidth below the full width means the vertical bar was reserved by
                // updateBounds. The track covers the full height, but the thumb is scaled to
                // viewHeight: viewHeight 180, contentHeight 540 and scrollY 180 give a thumb from
                // 60 to 120.
                if (contentHeight > 0 && viewWidth < getWidth()) {
                    // vertical scroll bar
                    g.setColor(trackColor);
                    g.fillRect(getX() + getWidth() - scrollbarWidth, getY(), scrollbarWidth, getHeight());

                    final int ys = viewHeight * scrollY / contentHeight;
                    final int ye = viewHeight * (scrollY + viewHeight) / contentHeight;

                    g.setColor(barColor);
                    g.fillRect(getX() + getWidth() - scrollbarWidth, getY() + ys, scrollbarWidth, ye - ys);
                }

                // Horizontal bar, reserved when viewHeight was reduced; the thumb is scaled to
                // viewWidth in the same way as the vertical one.
                if (contentWidth > 0 && viewHeight < getHeight()) {
                    // horizontal scroll bar
                    g.setColor(trackColor);
                    g.fillRect(getX(), getY() + getHeight() - scrollbarWidth, getWidth(), scrollbarWidth);

                    final int xs = viewWidth * scrollX / contentWidth;
                    final int xe = viewWidth * (scrollX + viewWidth) / contentWidth;

                    g.setColor(barColor);
                    g.fillRect(getX() + xs, getY() + getHeight() - scrollbarWidth, xe - xs, scrollbarWidth);
                }
            }
        }
        restoreClip(g);
    }
}
