/*
 * Drives the file list's long-press edit menu through its rename and delete dialogs against two
 * real files in a temporary folder, then checks the disk, the latest toast and the list rows.
 * openFolder clicks the first row before each test, so every test starts inside the folder
 * listing. The helpers chain long press, menu choice and dialog lookup, which leaves each test to
 * pick only the names and buttons.
 */
package com.quarovel.karasawa.fragment;

import static com.quarovel.karasawa.Host.*;
import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File a, b;
    private MainActivity main;
    private ListView listView;

    @Before
    public void openFolder() throws Exception {
        // Both files sit in one folder, so renaming a to "b" collides with b.mp4.
        a = file(tmp.getRoot(), "Movies/a.mp4", 10);
        b = file(tmp.getRoot(), "Movies/b.mp4", 10);
        setUp(tmp.getRoot(), true);
        main = main().get();
        listView = main.findViewById(R.id.list_view);
        listView.performItemClick(null, 0, 0);
    }

    /** Long press on the first file, then the edit item. */
    private DialogFragment edit(int item) {
        // Position 0 is a.mp4 while the names sort a before b, so the edit always targets a.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        choose(dialog(main, "Edit"), item);
        // Item 0 of the Edit menu opens Rename; any other item opens the Delete confirmation.
        return dialog(main, item == 0 ? "Rename" : "Delete");
    }

    private void rename(String name) {
        DialogFragment dialog = edit(0);
        EditText field = dialog.getDialog().findViewById(R.id.edit_text);
        // The field is filled with the name without its extension.
        assertEquals("a", field.getText().toString());
        field.setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText()
                .toString();
    }

    @Test
    public void renameKeepsTheExtension() {
        // The surrounding spaces are dropped and .mp4 kept, giving z.mp4; it sorts after b.mp4, so
        // it lands at row 1.
        rename(" z ");
        assertFalse(a.exists());
        assertTrue(new File(a.getParentFile(), "z.mp4").exists());
        assertEquals("Succeeded", ShadowToast.getTextOfLatestToast());
        assertTrue(row(listView, 1).startsWith("z.mp4 | "));
    }

    @Test
    public void renameRefusesEmptyBadAndExistingNames() {
        rename("");
        DialogFragment bad = dialog(main, "Bad file name");
        assertEquals("A name can't be empty or hold / \\ : * ? \" < > |", message(bad));
        // Each refusal dialog is dismissed before the next attempt, or the next dialog lookup
        // could find it.
        press(bad, DialogInterface.BUTTON_POSITIVE);
        rename("x:y");
        press(dialog(main, "Bad file name"), DialogInterface.BUTTON_POSITIVE);
        // "b" becomes b.mp4, which exists, so an Error dialog shows and neither file changes.
        rename("b");
        assertEquals("A file with that name already exists", message(dialog(main, "Error")));
        assertTrue(a.exists());
        assertTrue(b.exists());
    }

    @Test
    public void deleteAsksFirst() {
        // Cancelling the confirmation keeps the file, and a second edit is needed to confirm.
        press(edit(1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        DialogFragment confirm = edit(1);
        assertEquals("Are you sure?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals("Succeeded", ShadowToast.getTextOfLatestToast());
        // Only b.mp4 remains in the list.
        assertEquals(1, listView.getAdapter().getCount());
    }
}
