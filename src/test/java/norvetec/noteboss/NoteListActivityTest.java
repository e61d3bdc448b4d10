/*
 * Drives NoteListActivity under Robolectric: the order and content of rows, and the row actions
 * delete, share, share as file and save to documents. It also covers colour labels, sorting,
 * search, the drawer, and the ads and exit flows. Notes are seeded through the base class, and the
 * list is started fresh for each check. Row actions go through clickRowMenu, which presses a row's
 * menu button and fires the chosen item on the latest popup's listener. Many results arrive after
 * background work, so the tests poll for a row count, a toast or a file before asserting, and the
 * other activity tests reuse the static helpers here.
 */
package norvetec.noteboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import norvetec.boss.boss.AdsPreferences;
import norvetec.common.link.LinkUtils;
import norvetec.noteboss.drive.AppUtils;

public class NoteListActivityTest extends AppTestBase {

    /**
     * The item is handed straight to the click listener the shadow recorded for the latest popup,
     * so the popup never has to be shown; position is a child index in the row list.
     */
    static void clickRowMenu(NoteListActivity activity, int position, int itemId) throws Exception {
        rows(activity).getChildAt(position).findViewById(R.id.note_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    static Intent sharedIntent(NoteListActivity activity) throws Exception {
        // Peeking first leaves the started intent queued until it exists, then it is taken; it
        // must be a chooser, and the send intent is its EXTRA_INTENT.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listShowsSavedNotesNewestFirst() throws Exception {
        storeNote("1000.txt", "Older", "first body\nmore");
        // The pause gives the second note a later timestamp, so newest-first order does not rest
        // on a tie.
        Thread.sleep(5);
        storeNote("2000.txt", "Newer", "second body");

        NoteListActivity activity = startList();

        assertEquals(2, rows(activity).getAdapter().getItemCount());
        assertEquals("Newer", rowText(activity, 0, R.id.note_title));
        assertEquals("Older", rowText(activity, 1, R.id.note_title));
        assertEquals("first body\nmore", rowText(activity, 1, R.id.note_sentence));
        // The date column shows updated_at of the newest row as AppUtils.formatDate formats it.
        assertEquals(AppUtils.formatDate(store.getNoteList().get(0).get("updated_at")),
                rowText(activity, 0, R.id.note_date));
        // Characters: 11 is the length of second body.
        assertTrue(rowText(activity, 0, R.id.note_counts).contains("Characters: 11"));
    }

    @Test
    public void floatingButtonAndRowOpenTheEditor() throws Exception {
        long id = storeNote("1000.txt", "Title", "body");
        NoteListActivity activity = startList();

        activity.findViewById(R.id.floating_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), started.getComponent().getClassName());
        // A new note is opened without a NOTE_ID extra, while a row click supplies the row's id,
        // file name and title.
        assertFalse(started.hasExtra("norvetec.noteboss.intent.extra.NOTE_ID"));

        rows(activity).getChildAt(0).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("norvetec.noteboss.intent.extra.NOTE_ID", -1));
        assertEquals("1000.txt", started.getStringExtra("norvetec.noteboss.intent.extra.NOTE_FILE_NAME"));
        assertEquals("Title", started.getStringExtra("norvetec.noteboss.intent.extra.NOTE_TITLE"));
    }

    @Test
    public void rowDeleteAsksThenRemovesFileAndRow() throws Exception {
        storeNote("1000.txt", "Keep", "kept");
        storeNote("2000.txt", "Gone", "deleted");
        NoteListActivity activity = startList();

        // Row 0 is Gone, stored last and so listed first; cancelling this dialog must leave both
        // notes in place.
        clickRowMenu(activity, 0, R.id.menu_note_row_delete);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, store.getNoteList().size());

        clickRowMenu(activity, 0, R.id.menu_note_row_delete);
        // Confirming removes the row and its file and shows Note deleted, and the adapter is
        // polled because the list changes only after the deletion has finished.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 1);

        assertEquals("Keep", store.getNoteList().get(0).get("title"));
        assertFalse(new File(app.getFilesDir(), "2000.txt").exists());
        assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShareSendsTheTextWithItsTitle() throws Exception {
        storeNote("1000.txt", "Subject", "the text");
        NoteListActivity activity = startList();

        clickRowMenu(activity, 0, R.id.menu_note_row_share);

        Intent send = sharedIntent(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("the text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveToDocumentsWritesNumberedFilesInTheChosenEncoding() throws Exception {
        // The encoding is written into the preferences file named after the package with
        // _preferences, before the list starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString(app.getString(R.string.shared_preferences_key_settings_encoding), "SHIFT_JIS").commit();
        storeNote("1000.txt", "Memo", "日本語");
        NoteListActivity activity = startList();

        clickRowMenu(activity, 0, R.id.menu_note_row_save_to_documents);
        // The toast holds the target folder and Note saved on two lines, and waiting for it makes
        // sure the first file exists before the second save.
        waitFor(() -> "/Documents/\nNote saved".equals(ShadowToast.getTextOfLatestToast()));
        clickRowMenu(activity, 0, R.id.menu_note_row_save_to_documents);
        // Saving the same title again collides with Memo.txt, so the second file is numbered
        // Memo_0001.txt.
        File second = new File(Environment.getExternalStorageDirectory(), "Documents/Memo_0001.txt");
        waitFor(second::exists);

        File first = new File(Environment.getExternalStorageDirectory(), "Documents/Memo.txt");
        assertEquals("日本語", new String(Files.readAllBytes(first.toPath()), "SHIFT_JIS"));
        // Each of the three kanji takes two bytes in Shift_JIS, so the first file is 6 bytes long,
        // where UTF-8 would need 9.
        assertEquals(6, first.length());
    }

    @Test
    public void shareAsFileSendsTheConvertedFileWithItsCounts() throws Exception {
        storeNote("1000.txt", "Memo", "some words here");
        NoteListActivity activity = startList();

        clickRowMenu(activity, 0, R.id.menu_note_row_share_file);

        Intent send = sharedIntent(activity);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI under the app's provider authority rather than
        // as a plain path.
        assertEquals("norvetec.noteboss.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Memo.txt"));
        // The text extra carries the counts one per line, and the shared copy is written as UTF-8
        // into the .convert folder on external storage.
        assertEquals("Characters: 15\nWords: 1\nBytes: 15", send.getStringExtra(Intent.EXTRA_TEXT));
        File written = new File(Environment.getExternalStorageDirectory(), ".convert/Memo.txt");
        assertEquals("some words here", new String(Files.readAllBytes(written.toPath()), "UTF-8"));
    }

    @Test
    public void colourMarkOpensTheDialogAndStoresTheLabel() throws Exception {
        long id = storeNote("1000.txt", "Memo", "text");
        NoteListActivity activity = startList();

        rows(activity).getChildAt(0).findViewById(R.id.note_color_label).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fifth line of the colour dialog is the colourless choice.
        assertEquals("Colorless", ((android.widget.TextView) dialog.findViewById(R.id.color_line_5)
                .findViewById(R.id.color_line_label)).getText().toString());
        // Row 2 of the first line is colour 2, pink.
        dialog.findViewById(R.id.color_line_1).findViewById(R.id.color_row_2)
                .findViewById(R.id.color_circle).performClick();
        // The row's mark is checked through its colour filter, pink applied with SRC_ATOP, and
        // polled because the row is redrawn only after the label is stored.
        final PorterDuffColorFilter pink =
                new PorterDuffColorFilter(ContextCompat.getColor(app, R.color.pink), PorterDuff.Mode.SRC_ATOP);
        waitFor(() -> pink.equals(((ImageView) rows(activity).getChildAt(0)
                .findViewById(R.id.note_color_label)).getColorFilter()));

        // The label is stored as the colour's name.
        assertEquals("pink", store.getNote(id).get("color_label"));
    }

    @Test
    public void sortOrderFollowsTheMenuAndPersists() throws Exception {
        storeNote("1000.txt", "b", "2");
        storeNote("2000.txt", "a", "3");
        storeNote("3000.txt", "c", "1");
        NoteListActivity activity = startList();
        // With the default order the newest note, c, comes first.
        assertEquals("c", rowText(activity, 0, R.id.note_title));

        shadowOf(activity).clickMenuItem(R.id.menu_note_list_sort_title);
        // The title sort orders a, b, c.
        waitFor(() -> "a".equals(rowText(activity, 0, R.id.note_title)));
        assertEquals("b", rowText(activity, 1, R.id.note_title));

        shadowOf(activity).clickMenuItem(R.id.menu_note_list_sort_note);
        // The note sort puts c first again, and a list started afresh keeps that sort and shows
        // its menu item checked, so the choice persists.
        waitFor(() -> "c".equals(rowText(activity, 0, R.id.note_title)));

        NoteListActivity again = startList();
        assertEquals("c", rowText(again, 0, R.id.note_title));
        assertTrue(again.toolbar.getMenu().findItem(R.id.menu_note_list_sort_note).isChecked());
    }

    @Test
    public void searchFiltersByContentAndBackReturnsToTheList() throws Exception {
        storeNote("1000.txt", "One", "Apples and pears");
        storeNote("2000.txt", "Two", "plums");
        NoteListActivity activity = startList();

        // The search ignores case when matching body text, so APPLE finds Apples and pears, and
        // the query becomes the screen title.
        search(activity, "APPLE");
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 1);
        assertEquals("One", rowText(activity, 0, R.id.note_title));
        assertEquals("APPLE", activity.getTitle().toString());

        search(activity, "cherry");
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 0);
        // A query with no match empties the list and shows No notes found.
        assertEquals("No notes found", ShadowToast.getTextOfLatestToast());

        // Back during a search brings the full list and the Notes title back instead of finishing.
        activity.onBackPressed();
        waitFor(() -> rows(activity).getAdapter().getItemCount() == 2);
        assertEquals("Notes", activity.getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    static void search(NoteListActivity activity, String text) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_note_list_search);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input is found by type by walking the view tree of the dialog's window.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first walk that returns the first EditText in child order, or null when the tree holds
     * none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backClosesTheDrawerThenExitsThroughTheInterstitial() throws Exception {
        NoteListActivity activity = startList();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        // With the drawer open, Back only closes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // An interstitial is loaded before exit, and the Back that finishes the list uses it up,
        // so it is no longer loaded afterwards.
        assertTrue(activity.interstitialAd.isLoaded());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(activity.interstitialAd.isLoaded());
    }

    @Test
    public void exitShowsTheSuggestionOnceAfterAFewLaunches() throws Exception {
        // Four LinkUtils.setup calls on activities that are never started count as earlier
        // launches, so exiting the next list offers the suggestion.
        for (int i = 0; i < 4; i++) {
            LinkUtils.setup(Robolectric.buildActivity(NoteListActivity.class).get());
        }
        NoteListActivity activity = startList();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Accepting the suggestion opens url_noteboss.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.url_noteboss)), opened.getData());

        // The suggestion is only offered once, so the second Back finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackOpensTheAppsPage() throws Exception {
        NoteListActivity activity = startList();
        // The drawer item is fired through the menu without opening the drawer.
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_feedback, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.url_noteboss)), opened.getData());
    }

    @Test
    public void bannerShowsWhileAdsAreAllowedOnly() throws Exception {
        NoteListActivity activity = startList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());
        LinearLayout contents = activity.findViewById(R.id.ads_card_contents);
        assertTrue(contents.getChildAt(0) instanceof AdView);

        // In landscape the banner card is hidden.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(View.GONE, startList().findViewById(R.id.ads).getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        // With ads turned off there is no banner, no rewarded-video drawer item and no
        // interstitial object at all.
        AdsPreferences.adsDisabledOverride = true;
        NoteListActivity adsOff = startList();
        assertEquals(View.GONE, adsOff.findViewById(R.id.ads).getVisibility());
        assertFalse(adsOff.navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).isVisible());
        assertNull(adsOff.interstitialAd);
    }

    @Test
    public void rewardedVideoStartsTheAdsFreeTrial() throws Exception {
        NoteListActivity activity = startList();
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_drawer_ads_reward, 0);
        settle();
        assertNotNull(ShadowDialog.getLatestDialog());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Delivering 30 minutes through the rewarded-video instance starts the ads-free period,
        // and the banner and the drawer item disappear at once.
        MobileAds.getRewardedVideoAdInstance(activity).deliverReward("minutes", 30);

        assertFalse(AdsPreferences.shouldShowAds(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.menu_drawer_ads_reward).isVisible());
    }
}
