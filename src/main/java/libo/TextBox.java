/*
 * Adds a shared clipboard screen to a text box. Copy puts the box's text into a static List and
 * into MIDlet's stored clipboard, and the clipboard command shows that List. From the List the
 * user can paste the selected entry at the caret, delete it, or open an edit box to replace it or
 * add a new entry. Commands from the box, the List and the edit box all arrive at commandAction,
 * which matches them by identity. Commands it does not recognise go to the listener passed to
 * setCommandListener.
 */
package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TextBox extends javax.microedition.lcdui.TextBox
        implements CommandListener {

    /**
     * Gets the commands this class does not handle. While it is null, those commands are dropped.
     */
    private CommandListener listener;
    /**
     * Shared by every instance, so the clipboard survives across text boxes.
     */
    public static final List list = new List("Clipboard (ExampleDev)", List.IMPLICIT);
    private static final Command clipboardCommand = new Command("Clipboard (ExampleDev)", Command.OK, 1);
    private static final Command backCommand = new Command("Trở lại ", Command.BACK, 1);
    private static final Command pasteCommand = new Command("Dán ", Command.OK, 1);
    private static final Command replaceCommand = new Command("Thay đổi ", Command.OK, 1);
    private static final Command saveCommand = new Command("Lưu ", Command.OK, 1);
    private static final Command cancelCommand = new Command("Hủy bỏ ", Command.CANCEL, 1);
    private static final Command addItemCommand = new Command("Thêm ", Command.OK, 1);
    private static final Command copyCommand = new Command("Sao chép (ExampleDev)", Command.OK, 1);
    private static final Command deleteCommand = new Command("Xóa ", Command.SCREEN, 1);
    private static final Command clearCommand = new Command("Làm sạch " , Command.CANCEL ,1);

   

    static {
       // Runs once, when the class is first used, so every box sees the same entries.
       MIDlet.loadClipboard(list);
        list.addCommand(pasteCommand);
        // Making paste the select command means choosing an entry pastes it.
        list.setSelectCommand(pasteCommand);
        list.addCommand(deleteCommand);
        list.addCommand(replaceCommand);
        list.addCommand(backCommand);
    }
   
    public TextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
        // The super call is needed because this class overrides setCommandListener to only store a
        // field, so this object can still receive its own commands.
        super.setCommandListener(this);
        super.addCommand(clipboardCommand);
        super.addCommand(copyCommand);
         super.addCommand(clearCommand);
    }

    // Stores the caller's listener; clipboard commands are handled here first
    // and anything else is forwarded to it.
    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public void commandAction(Command command, Displayable displayable) {
            if(command == clearCommand)
            {
                setString("");
                return;
            }
        if (command == clipboardCommand) {
            // The List is shared, so its listener is pointed at this box each time it opens. Paste
            // and back then return to the box that opened it.
            list.setCommandListener(this);
            MIDlet.display.setCurrent(list);
            return;
        }
        if (command == pasteCommand) {
            // An empty List or no selection skips the paste. An insert that would go past the
            // box's maximum size throws, and the exception is ignored, but the box is shown again
            // either way.
            if (list.size() > 0 && list.getSelectedIndex() >= 0) {
                try {
                    int caretPosition = getCaretPosition();
                    String item = list.getString(list.getSelectedIndex());
                    insert(item, caretPosition);

                } catch (Exception e) {
                }
            }
           MIDlet.display.setCurrent(this);
        } else if (command == deleteCommand) {
            int selectedIndex;
            if (list.size() > 0 && (selectedIndex = list.getSelectedIndex()) >= 0) {
                String item = list.getString(selectedIndex);
                // Calls replaceInClipboard with null, then removes the entry from the List. The
                // List stays on screen.
                MIDlet.replaceInClipboard(item,null);
                list.delete(selectedIndex);
            }
        } else if (command == backCommand) {
           MIDlet.display.setCurrent(this);
        } else if (command == copyCommand) {
            String text = getString();
           MIDlet.addToClipboard(text);
            // New entries go to index 0, so the newest copy is at the top. Repeated text is added
            // again.
            list.insert(0, text, null);
        } else if (command == replaceCommand) {
            int selectedIndex;
            if (list.size() > 0 && (selectedIndex = list.getSelectedIndex()) >= 0) {
                String item = list.getString(selectedIndex);
                // Leaves 4096 chars of room beyond the current entry.
                javax.microedition.lcdui.TextBox editBox = new javax.microedition.lcdui.TextBox("Thay đổi ", item, item.length() + 4096, TextField.ANY);
                editBox.addCommand(saveCommand);
                editBox.addCommand(cancelCommand);
                editBox.addCommand(addItemCommand);
                // The edit box sends save, cancel and add back here with itself as the
                // displayable, which is why the later branches cast it.
                editBox.setCommandListener(this);
                MIDlet.display.setCurrent(editBox);
            }
        } else if (command == saveCommand) {
            // Uses the List's current selection, which is the entry the replace command opened.
            int selectedIndex = list.getSelectedIndex();
            String newText = ((javax.microedition.lcdui.TextBox) displayable).getString();
            String oldText = list.getString(selectedIndex);
            // If the text is unchanged, neither the stored clipboard nor the List is updated.
            if (!oldText.equals(newText)) {
                MIDlet.replaceInClipboard(oldText,newText);
                list.set(selectedIndex, newText, null);

            }
           MIDlet.display.setCurrent(list);
        } else if (command == addItemCommand) {
            String text = ((javax.microedition.lcdui.TextBox) displayable).getString();
           MIDlet.addToClipboard(text);
            // Add keeps the original entry and puts the edited text on top as a new one.
            list.insert(0, text, null);
           MIDlet.display.setCurrent(list);
        } else if (command == cancelCommand) {
           MIDlet.display.setCurrent(list);
        } else if (this.listener != null) {
            this.listener.commandAction(command, displayable);
        }
    }
}
