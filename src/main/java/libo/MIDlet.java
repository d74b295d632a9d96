/*
 * Starts the program and keeps its saved state in two record stores: the clipboard, one writeUTF
 * string per record in the order added, and the download records, rewritten whole on every save.
 * startApp loads the clipboard, restores the downloads into DownLoadView, builds the main form and
 * shows the Panel canvas on which the manager draws. commandAction sends the copy command on to
 * DownLoadView and every other non-exit command back to the manager. The store methods are
 * synchronized on the class, so download threads and the UI thread never edit a store at the same
 * time, and they drop any error.
 */
package libo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The class the phone starts. It also keeps the clipboard and the download records in the
 * record stores of the phone, one record a clipboard entry and one a download.
 */
public class MIDlet extends javax.microedition.midlet.MIDlet
implements CommandListener {
    static Display display;
    private static final String CLIPBOARD = "Clipboard";
    private static final String RECORDS = "DownLoad";
    private Panel panel;

    protected void startApp() {
        // startApp runs again when the app resumes after pauseApp; the panel check keeps screens
        // and records from being built and restored a second time.
        if (this.panel != null) {
            return;
        }
        display = Display.getDisplay(this);
        // Loads the clipboard before anything copies, or the first copy would be listed twice.
        TextBox.list.size();
        // Restoring here, before the Panel exists, fills the "Đang Download" and "Đã Download"
        // lists before the manager first paints.
        restoreRecords();
        Form main = new Form("Trang chính");
        TextField field = new TextField("Văn bản", "", 1024, TextField.ANY);
        Command copy = new Command("Sao chép", Command.ITEM, 1);
        field.addCommand(copy);
        field.setItemCommandListener(DownLoadView.instance);
        main.append(field);
        // MicroEmulator lists only a screen's own commands, so the screen carries the item's too.
        main.addCommand(copy);
        // A SCREEN command: commandAction takes any command that is neither EXIT nor ITEM as this
        // one.
        main.addCommand(new Command("Quản Lý Download", Command.SCREEN, 1));
        main.addCommand(new Command("Thoát", Command.EXIT, 1));
        main.setCommandListener(this);
        this.panel = new Panel(main);
        display.setCurrent(this.panel);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        saveRecords();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.EXIT) {
            // destroyApp saves the download records before the platform is told the app has ended.
            destroyApp(true);
            notifyDestroyed();
        } else if (command.getCommandType() == Command.ITEM) {
            // The form's first item is the text field, so the copy command reaches DownLoadView's
            // item listener as if the field had sent it.
            DownLoadView.instance.commandAction(command, ((Form) displayable).get(0));
        } else {
            // Panel paints and takes keys only while managerShown is true; its Back key clears it
            // and brings this form back.
            this.panel.managerShown = true;
            display.setCurrent(this.panel);
        }
    }

    /**
     * Fills the list with the clipboard, newest first.
     */
    static synchronized void loadClipboard(List list) {
        try {
            RecordStore store = RecordStore.openRecordStore(CLIPBOARD, true);
            // Record IDs start at 1 and only grow, so deleted IDs are skipped through the
            // exception. Inserting each at index 0 reverses the order: IDs 1, 2, 3 give the list
            // 3, 2, 1, newest first.
            for (int id = 1; id < store.getNextRecordID(); ++id) {
                try {
                    list.insert(0, input(store, id).readUTF(), null);
                } catch (InvalidRecordIDException deleted) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps a new clipboard entry.
     */
    static synchronized void addToClipboard(String text) {
        try {
            RecordStore store = RecordStore.openRecordStore(CLIPBOARD, true);
            byte[] data = utf(text);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the newest clipboard entry equal to oldText, or removes it where newText is null.
     */
    static synchronized void replaceInClipboard(String oldText, String newText) {
        try {
            RecordStore store = RecordStore.openRecordStore(CLIPBOARD, true);
            // Walks from the highest ID down so the newest equal entry is the one changed, and the
            // break leaves older duplicates alone.
            for (int id = store.getNextRecordID() - 1; id > 0; --id) {
                try {
                    if (oldText.equals(input(store, id).readUTF())) {
                        if (newText == null) {
                            store.deleteRecord(id);
                        } else {
                            byte[] data = utf(newText);
                            store.setRecord(id, data, 0, data.length);
                        }
                        break;
                    }
                } catch (InvalidRecordIDException deleted) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes every download record, active and finished, in place of the saved ones.
     */
    static synchronized void saveRecords() {
        try {
            try {
                // Deleting the whole store drops records of removed downloads; on the first save
                // no store exists yet, which is ignored.
                RecordStore.deleteRecordStore(RECORDS);
            } catch (RecordStoreNotFoundException none) {
            }
            RecordStore store = RecordStore.openRecordStore(RECORDS, true);
            for (Enumeration e = DownLoadView.elements(); e.hasMoreElements();) {
                DownLoadInfo info = (DownLoadInfo) e.nextElement();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // The field order here must match the reads in restoreRecords, since records carry
                // no field names.
                out.writeUTF(info.url);
                out.writeUTF(info.folder);
                out.writeUTF(info.fileName);
                out.writeUTF(info.status);
                out.writeLong(info.size);
                out.writeLong(info.done);
                out.writeBoolean(info.resumable);
                out.writeUTF(info.endTime);
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Lists finished records under "Đã Download" and the others under "Đang Download", unstarted.
     */
    private static void restoreRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORDS, true);
            // Without a filter or comparator the store picks the order, so the lists may come back
            // in a different order than they were saved in.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = input(store, records.nextRecordId());
                // The constructor derives a folder and a file name from the URL; the saved values
                // read next replace them.
                DownLoadInfo info = new DownLoadInfo(in.readUTF());
                info.folder = in.readUTF();
                info.fileName = in.readUTF();
                info.status = in.readUTF();
                info.size = in.readLong();
                info.done = in.readLong();
                info.resumable = in.readBoolean();
                info.endTime = in.readUTF();
                // DownLoad.run sets endTime only when a transfer completes, so a non-empty endTime
                // marks a finished download.
                if (info.endTime.length() > 0) {
                    DownLoadView.add(info);
                } else {
                    // The constructor lists the download under "Đang Download" without starting
                    // its thread; it keeps its saved status and bytes done.
                    new DownLoad(info);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps a record's bytes for DataInputStream reads; a deleted ID makes getRecord throw
     * InvalidRecordIDException.
     */
    private static DataInputStream input(RecordStore store, int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }

    /**
     * Gives the same bytes that readUTF reads back: a two-byte length followed by the text in
     * modified UTF-8.
     */
    private static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }
}
