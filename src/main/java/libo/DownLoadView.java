/*
 * Draws and drives a download manager screen on a Panel, with two collapsible sections: active
 * downloads (DownLoad objects in downloadList) and finished ones (DownLoadInfo objects in
 * doneList), plus a pop-up menu and a detail page. The static add and remove methods keep both
 * lists and infoMap in step and call refresh, which repaints the panel only while it is shown.
 * keyPressed receives the panel, stores it in the static field, changes cursor, menu or detail
 * state and repaints, and paint draws from that same state. setSize must run before the first
 * paint, because paint divides by rowHeight, which is zero until then. Text entry goes through
 * TextBox screens whose commands come back to commandAction, which then shows the stored panel
 * again.
 */
package libo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Serves both as a screen command listener, for the URL and path boxes, and as an item command
 * listener that copies a TextField's text.
 */
public class DownLoadView
implements CommandListener,
ItemCommandListener {
    private int width;
    private int height;
    /**
     * Row index over the list in the order given at the finished header: 0 is the active header,
     * and getRowCount() - 1 is the last row.
     */
    private int cursor = 0;
    private int rowHeight;
    private String leftLabel;
    private String titleText;
    /**
     * Set by keyPressed on every key, and by saveTo from the current display when still null.
     * refresh and the text box commands use it to repaint the list or return to it.
     */
    private static Panel panel;
    /**
     * Finished entries. They share infoMap with the active list, keyed by the url field. A second
     * entry with an equal key replaces the first in the map, and removing either one removes the
     * key.
     */
    private static final Vector doneList = new Vector();
    /**
     * Active DownLoad objects in display order, which is also the order the cursor walks through
     * them.
     */
    private static final Vector downloadList = new Vector();
    /**
     * Holds the info of every active and finished entry under its url, so elements() sees both
     * lists in one place.
     */
    private static final Hashtable infoMap = new Hashtable();
    private boolean showDownloads;
    private boolean showDone;
    /**
     * -1 means no menu is open. Otherwise it is the row of menuLabels being shown.
     */
    private int menuIndex = -1;
    /**
     * Position of the highlighted label inside menuLabels[menuIndex].
     */
    private int menuItem = 0;
    private static Command backCommand = new Command("Trở lại", Command.EXIT, 1);
    /**
     * Shared object passed to saveTo's text box as its listener, because saveTo is static and has
     * no this.
     */
    static DownLoadView instance = new DownLoadView();
    /**
     * The load whose path is being edited, kept between saveTo and the confirm command that writes
     * the new fileName.
     */
    private static DownLoad editingLoad;
    /**
     * Vertical offset applied with translate while drawing the list. It is zero or negative, so
     * lower rows move up.
     */
    private int scrollY = 0;
    /**
     * Non-null only while the detail page is shown. paint and keyPressed both branch on it first.
     */
    private DownLoadInfo detailInfo;
    /**
     * Highlighted row of the detail page, kept in 0..7 to match its eight drawn rows.
     */
    private int detailRow;
    /**
     * Row 0 is used for either header, row 1 for a running active download, row 2 for a stopped
     * one, and row 3 for a finished entry. keyPressed acts on the position of the label, not its
     * text. Item 0 differs per row, while items 1 to 4 share their meaning across rows 1 to 3, so
     * reordering labels changes what each choice does.
     */
    private String[][] menuLabels = new String[][]{{"Download mới", "Xóa tất cả"}, {"Tạm dừng ", "Chi tiết Download", "Download sau ", "Xóa nhiệm vụ ", "Download mới"}, {"Tiếp tục Download", "Chi tiết Download", "Download sau ", "Xóa nhiệm vụ ", "Download mới"}, {"Xóa file", "Chi tiết Download", "Download sau ", "Xóa nhiệm vụ ", "Download mới"}};

    /**
     * Registers a finished entry and redraws. The same url key may also be held by an active
     * entry, in which case this info replaces it in infoMap.
     */
    static void add(DownLoadInfo downLoadInfo) {
        doneList.addElement(downLoadInfo);
        infoMap.put(downLoadInfo.url, downLoadInfo);
        DownLoadView.refresh();
    }

    /**
     * Drops a finished entry from the list and from infoMap, then redraws. It runs from the
     * delete-all loop, the re-download choice and the remove choice.
     */
    private static void remove(DownLoadInfo info) {
        doneList.removeElement(info);
        infoMap.remove(info.url);
        DownLoadView.refresh();
    }

    /**
     * Registers an active download under its info's url, so the map holds the same DownLoadInfo
     * object the load updates.
     */
    static void add(DownLoad load) {
        downloadList.addElement(load);
        infoMap.put(load.info.url, load.info);
        DownLoadView.refresh();
    }

    /**
     * Removes an active download and its url key. If a finished entry shares that url, its key is
     * dropped too.
     */
    static void remove(DownLoad load) {
        downloadList.removeElement(load);
        infoMap.remove(load.info.url);
        DownLoadView.refresh();
    }

    /**
     * Enumerates the values of infoMap, one DownLoadInfo per distinct url across both lists.
     */
    static Enumeration elements() {
        return infoMap.elements();
    }

    /**
     * Safe to call with no panel yet: with panel null or hidden, nothing is repainted.
     */
    static void refresh() {
        if (panel != null && panel.isShown()) {
            panel.repaint();
        }
    }

    /**
     * Opens a path box prefilled with the load's fileName and remembers the load for the confirm
     * command. The current screen is cast to Panel and kept only on the first call, so it must be
     * a Panel at that time.
     */
    static void saveTo(DownLoad load) {
        editingLoad = load;
        TextBox textBox = new TextBox("Lưu vào", load.info.fileName, 1024, TextField.ANY);
        textBox.setCommandListener(instance);
        textBox.addCommand(new Command("Xác nhận", Command.OK, 0));
        if (panel == null) {
            panel = (Panel)MIDlet.display.getCurrent();
        }
        MIDlet.display.setCurrent(textBox);
    }

    /**
     * Handles both text boxes and tells them apart by title. The path box ("Lưu vào") only accepts
     * a non-empty value, while the URL box always returns to the panel, starting a download unless
     * back was pressed.
     */
    public void commandAction(Command command, Displayable displayable) {
        String string;
        if (!displayable.getTitle().equals("Lưu vào")) {
            // The back command and a null text both skip starting a download, but the panel is
            // still shown again below.
            if (command != backCommand && (string = ((TextBox)displayable).getString()) != null) {
                if (!string.startsWith("http")) {
                    string = "http://".concat(string);
                }
                new DownLoad(string).start();
            }
            MIDlet.display.setCurrent(panel);
        } else {
            string = ((TextBox)displayable).getString();
            // An empty path leaves the box on screen. A non-empty one is stored into fileName before
            // the thread is interrupted.
            if (string != null && string.length() > 0) {
                editingLoad.info.fileName = string;
                // The new name is written before interrupt() is called, so the load sees it when
                // it is interrupted. editingLoad is cleared so a later confirm cannot reach this
                // load.
                editingLoad.interrupt();
                editingLoad = null;
                MIDlet.display.setCurrent(panel);
            }
        }
    }

    /**
     * Puts the field's text both into the MIDlet clipboard and at the top of TextBox.list.
     */
    public void commandAction(Command command, Item item) {
        String string = ((TextField)item).getString();
        MIDlet.addToClipboard(string);
        TextBox.list.insert(0, string, null);
    }

    /**
     * Switches to the detail page. The soft-key label becomes the copy action and the highlight
     * starts at the first row.
     */
    private void showDetail(DownLoadInfo downLoadInfo) {
        this.titleText = "Chi tiết Download";
        this.detailInfo = downLoadInfo;
        this.leftLabel = "Sao chép";
        this.detailRow = 0;
    }

    /**
     * Clears any open menu and shows an empty URL box with back and start commands. commandAction
     * then starts the download.
     */
    private void showUrlBox() {
        this.menuIndex = -1;
        TextBox textBox = new TextBox("URL Đầu vào Download ", "", 1024, TextField.ANY);
        textBox.setCommandListener(this);
        textBox.addCommand(backCommand);
        textBox.addCommand(new Command("Download", Command.SCREEN, 1));
        MIDlet.display.setCurrent(textBox);
    }

    /**
     * Row height is the font height plus 4 pixels of padding, e.g. a 16 pixel font gives 20 pixel
     * rows. It also resets the labels to the list view.
     */
    final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.rowHeight = Panel.font.getHeight() + 4;
        this.leftLabel = "Menu";
        this.titleText = "Quản Lý Download";
    }

    private void drawRow(Graphics graphics, int y, int color, String text) {
        graphics.setColor(color);
        // y++ here shifts the text one pixel below the top of the filled band.
        graphics.fillRect(1, y++, this.width - 2, this.rowHeight - 1);
        graphics.setColor(0);
        graphics.drawString(text, 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one labelled detail row, highlighted when row equals detailRow, and returns the y just
     * below what it drew. A text wider than the screen is drawn character by character over
     * several bands.
     */
    private int drawItem(Graphics graphics, int y, int row, String text) {
        int color = this.detailRow == row ? 14527146 : 11197866;
        if (Panel.font.stringWidth(text) < this.width - 3) {
            graphics.setColor(color);
            graphics.fillRect(1, y, this.width - 2, this.rowHeight - 1);
            graphics.setColor(0);
            graphics.drawString(text, 3, y + 1, Graphics.TOP | Graphics.LEFT);
            y += this.rowHeight;
        } else {
            // wrap the text over as many rows as needed
            int x = 3;
            int index = 0;
            while (index < text.length()) {
                graphics.setColor(color);
                graphics.fillRect(1, y, this.width - 2, this.rowHeight - 1);
                graphics.setColor(0);
                while (index < text.length()) {
                    char c = text.charAt(index);
                    int charWidth = Panel.font.charWidth(c);
                    // A character that would cross the right edge starts a new band rowHeight - 1
                    // lower. The inner loop exits, and the outer loop fills that band before
                    // drawing continues.
                    if (x + charWidth > this.width) {
                        y += this.rowHeight - 1;
                        x = 3;
                        break;
                    }
                    graphics.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    x += charWidth;
                    ++index;
                }
            }
            y += this.rowHeight;
        }
        return y;
    }

    protected void paint(Graphics graphics) {
        // Row slots between the title bar and the soft-key bar, e.g. height 320 and rowHeight 20
        // give 16 - 2 = 14.
        int visibleRows = this.height / this.rowHeight - 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setFont(Panel.font);
        if (this.detailInfo != null || this.cursor < visibleRows) {
            this.scrollY = 0;
        } else if (this.getRowCount() - this.cursor < visibleRows) {
            this.scrollY = (visibleRows - this.getRowCount()) * this.rowHeight;
        } else {
            // Otherwise the cursor row is scrolled to the top, e.g. cursor 15 with rowHeight 20
            // gives -300.
            this.scrollY = -this.cursor * this.rowHeight;
        }
        // Bottom limit in translated coordinates: the screen height minus the soft-key bar,
        // shifted by the scroll so rows are measured where they are drawn.
        int bottom = this.height - this.rowHeight - this.scrollY;
        graphics.translate(0, this.scrollY);
        // The label lets the active-download loop stop all list drawing at once when it passes the
        // bottom.
        drawList: {
            if (this.detailInfo != null) {
                // Drawing starts one row down, below the title bar. Each drawItem returns where
                // the next row begins.
                int y = this.rowHeight + 1;
                y = this.drawItem(graphics, y, 0, "Tên File：" + this.detailInfo.fileName);
                y = this.drawItem(graphics, y, 1, "Nhập Link Download：" + this.detailInfo.url);
                y = this.drawItem(graphics, y, 2, "Lưu vào(Đường dẫn)：" + this.detailInfo.folder);
                y = this.drawItem(graphics, y, 3, "Chi tiết：" + (this.detailInfo.size > 0 ? String.valueOf(this.detailInfo.size) : "Unknown "));
                y = this.drawItem(graphics, y, 4, "Đang Download：" + this.detailInfo.done);
                y = this.drawItem(graphics, y, 5, "Reget：" + (this.detailInfo.resumable ? "" : "No ") + "Hỗ trợ");
                y = this.drawItem(graphics, y, 6, "Tình trạng：" + this.detailInfo.status);
                this.drawItem(graphics, y, 7, "Kết thúc" + this.detailInfo.endTime);
            } else {
                int y = this.rowHeight + 1;
                // The active header is always row 0 and shows the active count, even when the
                // section is collapsed.
                this.drawRow(graphics, y, this.cursor == 0 ? 14527146 : 11197866, "Đang Download (" + downloadList.size() + ")");
                if (this.showDownloads) {
                    y += this.rowHeight;
                    for (int i = 0; i < downloadList.size(); ++i) {
                        DownLoad download = (DownLoad)downloadList.elementAt(i);
                        // Active entries take cursor indices 1 to downloadList.size().
                        boolean selected = this.cursor == i + 1;
                        DownLoadInfo info = download.info;
                        int progress;
                        // No bytes yet gives an empty bar. An unknown or zero total (size <= 0)
                        // gives a fixed half-width bar, which also keeps the division below from
                        // dividing by zero.
                        if (info.done == 0) {
                            progress = 0;
                        } else if (info.size <= 0) {
                            progress = this.width / 2 - 1;
                        } else {
                            // The product is formed in long arithmetic before dividing, e.g. width
                            // 240, done 500, size 1000 gives 238 * 500 / 1000 = 119 pixels.
                            progress = (int)((long)(this.width - 2) * info.done / info.size);
                        }
                        String name = info.fileName == null ? "Unknown " : info.fileName;
                        long rate = download.rate;
                        String speed;
                        // Rates under 1024 are shown as bytes. Below 5242880 they are divided by
                        // 1024, and above that by 1048576. Each is cut to two decimals, e.g. 1536
                        // gives "1.5", because min keeps the cut within the string, and 2000000
                        // gives "1953.12 k".
                        if (rate < 1024L) {
                            speed = rate + " b";
                        } else if (rate < 5242880L) {
                            String kb = String.valueOf(rate / 1024.0);
                            speed = kb.substring(0, Math.min(kb.indexOf(".") + 3, kb.length())) + " k";
                        } else {
                            String mb = String.valueOf(rate / 1048576.0);
                            speed = mb.substring(0, Math.min(mb.indexOf(".") + 3, mb.length())) + " M";
                        }
                        speed = speed + "/s";
                        // Unselected entries take one row. The selected one takes two (rowHeight
                        // << 1), and its second line shows done/size. y++ puts the text one pixel
                        // below the band top.
                        if (!selected) {
                            graphics.setColor(11184810);
                            graphics.fillRect(1, y, this.width - 2, this.rowHeight - 1);
                            graphics.setColor(15654314);
                            graphics.fillRect(1, y++, progress, this.rowHeight - 1);
                        } else {
                            graphics.setColor(14527146);
                            graphics.fillRect(1, y, this.width - 2, (this.rowHeight << 1) - 1);
                            graphics.setColor(11184861);
                            graphics.fillRect(1, y++, progress, (this.rowHeight << 1) - 1);
                        }
                        graphics.setColor(0);
                        // A name too long to fit beside the rate is right-aligned against it, so
                        // its start is cut off instead of the rate.
                        graphics.drawString(speed, this.width - 1, y, Graphics.TOP | Graphics.RIGHT);
                        int speedWidth = Panel.font.stringWidth(speed);
                        if (speedWidth + Panel.font.stringWidth(name) < this.width - 4) {
                            graphics.drawString(name, 2, y, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawString(name, this.width - 2 - speedWidth, y, Graphics.TOP | Graphics.RIGHT);
                        }
                        if (selected) {
                            y += this.rowHeight;
                            graphics.drawString(info.done + "/" + info.size, this.width / 2, y, Graphics.TOP | Graphics.HCENTER);
                        }
                        // past the bottom of the screen: nothing more is drawn
                        if ((y += this.rowHeight - 1) > bottom) {
                            break drawList;
                        }
                    }
                    // Steps back one row because y already points past the last entry, and the
                    // finished header below adds a row itself.
                    y -= this.rowHeight;
                }
                // doneHeader is the cursor index of the finished header. After the post-increment
                // it is the index of the first finished entry. Cursor order is: 0 = active header,
                // then active entries if expanded, then finished header, then finished entries.
                int doneHeader = this.showDownloads ? 1 + downloadList.size() : 1;
                this.drawRow(graphics, y += this.rowHeight, this.cursor == doneHeader++ ? 14527146 : 11197866, "Đã Download (" + doneList.size() + ")");
                if (this.showDone) {
                    for (int i = 0; i < doneList.size(); ++i) {
                        DownLoadInfo downLoadInfo = (DownLoadInfo)doneList.elementAt(i);
                        y += this.rowHeight;
                        // Finished entries take cursor indices doneHeader, doneHeader + 1 and so
                        // on, which is the mapping selectedInfo reverses.
                        boolean selected = this.cursor == doneHeader + i;
                        graphics.setColor(selected ? 14527146 : 10066397);
                        graphics.fillRect(1, y, this.width - 2, this.rowHeight - 1);
                        graphics.setColor(0);
                        graphics.drawString(downLoadInfo.fileName != null ? downLoadInfo.fileName : "Unknown ", 2, y + 1, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(String.valueOf(downLoadInfo.size), this.width - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
                        // This break only ends the finished loop. The rest of paint still runs.
                        if (y > bottom) break;
                    }
                }
            }
        }
        // Undoes the scroll, so the menu and both bars are drawn at fixed screen positions over
        // the list.
        graphics.translate(0, -this.scrollY);
        if (this.menuIndex >= 0) {
            // The menu width is taken from one fixed label plus a margin. Each item is rowHeight -
            // 2 high, and the box sits just above the soft-key bar.
            int menuWidth = Panel.font.stringWidth("Chi tiết Download") + 4;
            int count = this.menuLabels[this.menuIndex].length;
            int menuHeight = (this.rowHeight - 2) * count + 3;
            int menuTop = this.height - this.rowHeight - menuHeight - 1;
            graphics.setColor(16777215);
            graphics.drawRect(0, menuTop, menuWidth, menuHeight);
            graphics.setColor(16514047);
            graphics.fillRect(1, menuTop + 1, menuWidth - 1, menuHeight - 1);
            graphics.setColor(0);
            for (int i = 0; i < count; ++i) {
                graphics.drawString(this.menuLabels[this.menuIndex][i], 2, menuTop + 2 + (this.rowHeight - 2) * i, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0);
            // The highlighted item is repainted as a dark band, and its label is redrawn on top in
            // the box colour.
            graphics.fillRect(1, menuTop + 1 + (this.rowHeight - 2) * this.menuItem, menuWidth - 1, this.rowHeight - 1);
            graphics.setColor(16514047);
            graphics.drawString(this.menuLabels[this.menuIndex][this.menuItem], 2, menuTop + 2 + (this.rowHeight - 2) * this.menuItem, Graphics.TOP | Graphics.LEFT);
        }
        // gradient bars for the title and the soft-key line
        int color = 0;
        // The per-line colour step is copied into all three 8-bit channels, so each line grows
        // equally in red, green and blue. With rowHeight 20, 170 / 20 + 1 = 9, and 21 lines reach
        // 189 per channel.
        int step = 170 / this.rowHeight + 1;
        step = step | step << 8 | step << 16;
        // The title bar is filled from its bottom line upward, so the colour grows toward the top.
        // The soft-key bar below grows toward the bottom edge.
        for (int y = this.rowHeight; y >= 0; --y) {
            graphics.setColor(color += step);
            graphics.drawLine(0, y, this.width, y);
        }
        color = 0;
        int footerTop = this.height - this.rowHeight;
        for (int y = footerTop; y <= this.height; ++y) {
            graphics.setColor(color += step);
            graphics.drawLine(0, y, this.width, y);
        }
        // Title and soft-key labels are drawn last, over the gradient bars.
        graphics.setColor(16513843);
        graphics.drawString(this.titleText, this.width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.leftLabel, 2, footerTop + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Trở lại", this.width - 2, footerTop + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Two header rows plus the entries of each expanded section. The cursor's range, wrapping and
     * clamping all depend on this count.
     */
    public int getRowCount() {
        return 2 + (this.showDownloads ? downloadList.size() : 0) + (this.showDone ? doneList.size() : 0);
    }

    /**
     * Handles a key in one of three modes: the list, the open menu or the detail page. Each path
     * ends by repainting the given panel.
     */
    protected void keyPressed(int keyCode, Panel panel) {
        // The panel is saved so static refresh and the text box commands can find it later.
        DownLoadView.panel = panel;
        if (this.detailInfo == null) {
            if (this.menuIndex < 0) {
                switch (keyCode) {
                    default: {
                        break;
                    }
                    case -7: {
                        // Clears the panel's managerShown flag. Nothing else changes here.
                        panel.managerShown = false;
                        break;
                    }
                    case -6: {
                        // The menu row is chosen by cursor position: 0 for either header, 1 or 2
                        // for an active download depending on its flag running, and 3 for a
                        // finished entry.
                        if (this.cursor == 0 || this.cursor == (this.showDownloads ? 1 + downloadList.size() : 1)) {
                            this.menuIndex = 0;
                        } else if (this.showDownloads && this.cursor <= downloadList.size()) {
                            // An active entry at cursor c is downloadList element c - 1. Its
                            // running flag picks between the row of labels starting with the pause
                            // choice and the one starting with the continue choice.
                            this.menuIndex = ((DownLoad)downloadList.elementAt(this.cursor - 1)).running ? 1 : 2;
                        } else {
                            this.menuIndex = 3;
                        }
                        this.menuItem = 0;
                        this.leftLabel = "Chọn ";
                        break;
                    }
                    // Key code -5 toggles a header's section, or opens the detail page for the
                    // entry under the cursor.
                    case -5: {
                        if (this.cursor == 0) {
                            this.showDownloads = !this.showDownloads;
                            break;
                        }
                        if (this.cursor == (this.showDownloads ? 1 + downloadList.size() : 1)) {
                            this.showDone = !this.showDone;
                            break;
                        }
                        // The same test as selectedDownLoad's valid range: with the active section
                        // expanded, indices 1 to size are active entries.
                        if (this.showDownloads && this.cursor <= downloadList.size()) {
                            this.showDetail(this.selectedDownLoad().info);
                            break;
                        }
                        this.showDetail(this.selectedInfo());
                        break;
                    }
                    // Key codes -4 and -3 jump four rows and clamp at the ends, while -2 and -1
                    // move one row and wrap around.
                    case -4: {
                        this.cursor += 4;
                        if (this.cursor <= this.getRowCount() - 1) break;
                        this.cursor = this.getRowCount() - 1;
                        break;
                    }
                    case -3: {
                        this.cursor -= 4;
                        if (this.cursor >= 0) break;
                        this.cursor = 0;
                        break;
                    }
                    case -2: {
                        ++this.cursor;
                        if (this.cursor <= this.getRowCount() - 1) break;
                        this.cursor = 0;
                        break;
                    }
                    case -1: {
                        --this.cursor;
                        if (this.cursor >= 0) break;
                        this.cursor = this.getRowCount() - 1;
                    }
                }
            } else {
                // Any key pressed while the menu is open restores the "Menu" label, whether it
                // chooses, closes or moves.
                this.leftLabel = "Menu";
                switch (keyCode) {
                    default: {
                        break;
                    }
                    case -7: {
                        this.menuIndex = -1;
                        break;
                    }
                    // Both -6 and -5 confirm the highlighted item. The meaning depends on menuItem
                    // first, then on menuIndex.
                    case -6: 
                    case -5: {
                        switch (this.menuItem) {
                            default: {
                                break;
                            }
                            case 0: {
                                switch (this.menuIndex) {
                                    default: {
                                        break;
                                    }
                                    case 0: {
                                        this.showUrlBox();
                                        break;
                                    }
                                    case 3: {
                                        DownLoad.deleteFile(this.selectedInfo());
                                        break;
                                    }
                                    case 2: {
                                        DownLoad download = this.selectedDownLoad();
                                        // A thread that is not running is started. A running one
                                        // gets its flag running set and is interrupted.
                                        if (!download.isAlive()) {
                                            download.start();
                                            break;
                                        }
                                        // Sets running back to true before interrupting an alive
                                        // load. Choosing pause only clears the flag, and neither
                                        // choice stops the load.
                                        download.running = true;
                                        download.interrupt();
                                        break;
                                    }
                                    case 1: {
                                        DownLoad download = this.selectedDownLoad();
                                        download.running = false;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // With menuIndex 0 the cursor is on a header, and item 1 is
                                // delete-all for that header's section.
                                if (this.menuIndex == 0) {
                                    // The cursor on the "Đang Download" header (0) deletes the
                                    // active downloads, on the "Đã Download" header the finished.
                                    if (this.cursor == 0) {
                                        // Walks from the end, so indices not yet visited stay
                                        // valid even if cancel() drops entries from downloadList.
                                        int i = downloadList.size() - 1;
                                        while (i >= 0) {
                                            ((DownLoad)downloadList.elementAt(i)).cancel();
                                            --i;
                                        }
                                        break;
                                    }
                                    // Reached from the finished header. It walks from the end
                                    // because remove shrinks doneList, so lower indices stay
                                    // valid.
                                    int i = doneList.size() - 1;
                                    while (i >= 0) {
                                        DownLoadView.remove((DownLoadInfo)doneList.elementAt(i));
                                        --i;
                                    }
                                    break;
                                }
                                if (this.menuIndex == 3) {
                                    this.showDetail(this.selectedInfo());
                                    break;
                                }
                                this.showDetail(this.selectedDownLoad().info);
                                break;
                            }
                            case 2: {
                                // For a finished entry this deletes the file and the entry, then
                                // starts a new DownLoad for the same url.
                                if (this.menuIndex == 3) {
                                    DownLoadInfo selectedInfo = this.selectedInfo();
                                    DownLoad.deleteFile(selectedInfo);
                                    DownLoadView.remove(selectedInfo);
                                    new DownLoad(selectedInfo.url).start();
                                    break;
                                }
                                DownLoad download = this.selectedDownLoad();
                                // For an active download it sets both stopped and keepForLater and
                                // leaves the entry in the list.
                                download.stopped = true;
                                download.keepForLater = true;
                                break;
                            }
                            case 3: {
                                if (this.menuIndex == 3) {
                                    DownLoadView.remove(this.selectedInfo());
                                    // MIDlet.saveRecords() is called only after removing a
                                    // finished entry.
                                    MIDlet.saveRecords();
                                    break;
                                }
                                DownLoad download = this.selectedDownLoad();
                                download.cancel();
                                break;
                            }
                            case 4: {
                                // showUrlBox resets menuIndex itself, and the line below resets it
                                // again on every confirm.
                                this.showUrlBox();
                            }
                        }
                        // Where the entry under the cursor was the last row and is gone, the cursor
                        // moves up to the new last row.
                        if (this.cursor > this.getRowCount() - 1) {
                            this.cursor = this.getRowCount() - 1;
                        }
                        this.menuIndex = -1;
                        break;
                    }
                    // Key codes -2 and -1 move through the menu items and wrap at both ends of the
                    // current row of labels.
                    case -2: {
                        ++this.menuItem;
                        if (this.menuItem < this.menuLabels[this.menuIndex].length) break;
                        this.menuItem = 0;
                        break;
                    }
                    case -1: {
                        --this.menuItem;
                        if (this.menuItem >= 0) break;
                        this.menuItem = this.menuLabels[this.menuIndex].length - 1;
                    }
                }
            }
        } else {
            switch (keyCode) {
                default: {
                    break;
                }
                case -7: {
                    this.leftLabel = "Menu";
                    this.titleText = "Quản Lý Download";
                    this.detailInfo = null;
                    break;
                }
                // Copies the raw value of the highlighted row, without its label, except for row
                // 7, whose text matches what is drawn. Rows outside 0..7 copy an empty string.
                case -6: {
                    String string;
                    switch (this.detailRow) {
                        default: {
                            string = "";
                            break;
                        }
                        case 0: {
                            string = this.detailInfo.fileName;
                            break;
                        }
                        case 1: {
                            string = this.detailInfo.url;
                            break;
                        }
                        case 2: {
                            string = this.detailInfo.folder;
                            break;
                        }
                        case 3: {
                            string = this.detailInfo.size > 0 ? String.valueOf(this.detailInfo.size) : "Unknown ";
                            break;
                        }
                        case 4: {
                            string = String.valueOf(this.detailInfo.done);
                            break;
                        }
                        case 5: {
                            string = (this.detailInfo.resumable ? "" : "No ") + "Hỗ trợ";
                            break;
                        }
                        case 6: {
                            string = this.detailInfo.status;
                            break;
                        }
                        case 7: {
                            string = "Kết thúc" + this.detailInfo.endTime;
                        }
                    }
                    // The same two steps as the item command handler: store in the clipboard, then
                    // insert at the top of TextBox.list.
                    MIDlet.addToClipboard(string);
                    TextBox.list.insert(0, string, null);
                    break;
                }
                // Moves the detail highlight and wraps within the eight rows 0..7 that paint
                // draws.
                case -2: {
                    ++this.detailRow;
                    if (this.detailRow <= 7) break;
                    this.detailRow = 0;
                    break;
                }
                case -1: {
                    --this.detailRow;
                    if (this.detailRow >= 0) break;
                    this.detailRow = 7;
                }
            }
        }
        panel.repaint();
    }

    /**
     * Valid only while the active section is expanded and 1 <= cursor <= downloadList.size().
     * Otherwise elementAt is given an index outside that range.
     */
    private DownLoad selectedDownLoad() {
        return (DownLoad)downloadList.elementAt(this.cursor - 1);
    }

    /**
     * Reverses the finished-entry numbering. With 3 expanded active entries, the finished header
     * is at 4, so cursor 6 gives 6 - 2 - 3 = 1, the second finished entry.
     */
    private DownLoadInfo selectedInfo() {
        return (DownLoadInfo)doneList.elementAt(this.cursor - 2 - (this.showDownloads ? downloadList.size() : 0));
    }
}
