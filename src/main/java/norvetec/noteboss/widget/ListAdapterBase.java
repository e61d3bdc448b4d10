/*
 * Keeps the rows in one public list that callers fill and subclasses bind; the row count is always
 * that list's size.
 */
package norvetec.noteboss.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of note maps, as NoteStore.getNoteList gives them, for a RecyclerView.
 */
public abstract class ListAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ListAdapterBase.class.getSimpleName();

    /**
     * Callers change this list directly, so the RecyclerView only sees a change once they call one
     * of the adapter's notify methods.
     */
    public final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public final Context context;

    ListAdapterBase(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
