/*
 * Binds each note map in items to an item_note row showing title, first line, date, counts and a
 * tinted colour label, using the public size and visibility fields. Each bind reads those fields
 * afresh, so a change reaches only rows bound afterwards. Taps on the row, on the label and on
 * each popup menu entry pass the bound map to one of the empty callback methods, which a subclass
 * overrides.
 */
package norvetec.noteboss.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import norvetec.noteboss.R;
import norvetec.noteboss.app.NoteBossApplication;
import norvetec.noteboss.drive.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of notes: title, first line, date, counts and colour label. Taps go to the callbacks, which
 * the list overrides.
 */
public class NoteAdapter extends ListAdapterBase {
    private static final String TAG = NoteAdapter.class.getSimpleName();

    /**
     * Title size in pixels; smallFontSize is the smaller size of the sub-lines.
     */
    public float fontSize;
    public float smallFontSize;
    public boolean showCharacterCount = true;
    public boolean showDate = true;

    public NoteAdapter(Context context) {
        super(context);
    }

    /**
     * Receives the same map object that sits in items; this base version does nothing.
     */
    public void onNoteOpened(Map<String, Object> note) {
    }

    public void onColorLabelClick(Map<String, Object> note) {
    }

    public void onShareClick(Map<String, Object> note) {
    }

    public void onSaveToDocumentsClick(Map<String, Object> note) {
    }

    public void onShareTextClick(Map<String, Object> note) {
    }

    public void onDeleteClick(Map<String, Object> note) {
    }

    /**
     * Finds the row's six views once, when the holder is created, so rebinding a recycled row
     * searches the layout no more.
     */
    static final class NoteViewHolder extends RecyclerView.ViewHolder {
        final ImageView colorLabel;
        final TextView title;
        final TextView sentence;
        final TextView date;
        final TextView counts;
        final View menu;

        NoteViewHolder(View view) {
            super(view);
            colorLabel = view.findViewById(R.id.note_color_label);
            title = view.findViewById(R.id.note_title);
            sentence = view.findViewById(R.id.note_sentence);
            date = view.findViewById(R.id.note_date);
            counts = view.findViewById(R.id.note_counts);
            menu = view.findViewById(R.id.note_menu);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one layout and one view type, which is why onBindViewHolder can cast every
        // holder to NoteViewHolder.
        return new NoteViewHolder(LayoutInflater.from(context).inflate(R.layout.item_note, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final NoteViewHolder holder = (NoteViewHolder) viewHolder;
        // Final so the three listeners set below pass this position's map; rebinding a recycled
        // row replaces them with listeners for the new note.
        final Map<String, Object> note = items.get(position);

        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // title and sentence must hold Strings or null, since they are cast, not converted.
        holder.title.setText((String) note.get("title"));
        holder.sentence.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
        holder.sentence.setText((String) note.get("sentence"));

        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
        // GONE, not INVISIBLE, so a hidden date takes no room in the row.
        holder.date.setVisibility(showDate ? View.VISIBLE : View.GONE);
        holder.date.setText(AppUtils.formatDate(note.get("updated_at")));

        // Pages or words, as the editor shows them for the locale.
        String counts = context.getString(R.string.text_characters) + ": " + note.get("characters");
        if (AppUtils.isOtherLocale()) {
            counts += "  " + context.getString(R.string.text_words) + ": " + note.get("words");
        } else {
            counts += "  " + context.getString(R.string.text_paper) + ": " + note.get("paper");
        }
        // Each part is a resource label, ": " and the map's value, with two spaces between parts;
        // a note with characters 5, paper 1 and bytes 5 shows three such pairs, with words in
        // place of paper for the other locale.
        counts += "  " + context.getString(R.string.text_bytes) + ": " + note.get("bytes");
        holder.counts.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize);
        holder.counts.setVisibility(showCharacterCount ? View.VISIBLE : View.GONE);
        holder.counts.setText(counts);

        // The stored label is a colour's value string; an unknown one shows as colorless.
        int color = R.color.colorless;
        // The loop does not stop at a match, so when two entries share a value string the later
        // entry's colour wins.
        for (HashMap<String, Integer> map : NoteBossApplication.colorList) {
            if (context.getString(map.get("color_name_value")).equals(note.get("color_label"))) {
                color = map.get("color");
            }
        }
        holder.colorLabel.setColorFilter(ContextCompat.getColor(context, color));
        holder.colorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorLabelClick(note);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoteOpened(note);
            }
        });

        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, anchored to the tapped menu view, so the
                // holder keeps no menu state.
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.inflate(R.menu.note_row);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A known entry hands the bound note to its callback and returns true as
                        // handled; any other id returns false.
                        switch (item.getItemId()) {
                            case R.id.menu_note_row_share:
                                onShareClick(note);
                                return true;
                            case R.id.menu_note_row_save_to_documents:
                                onSaveToDocumentsClick(note);
                                return true;
                            case R.id.menu_note_row_share_file:
                                onShareTextClick(note);
                                return true;
                            case R.id.menu_note_row_delete:
                                onDeleteClick(note);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });
    }
}
