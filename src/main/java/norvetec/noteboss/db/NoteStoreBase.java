/*
 * Holds the context and the shared NoteDbHelper singleton for the stores in this package that
 * extend it.
 */
package norvetec.noteboss.db;

import android.content.Context;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class NoteStoreBase {
	private static final String TAG = NoteStoreBase.class.getSimpleName();
	public NoteDbHelper helper;
	Context context;

	NoteStoreBase(Context context) {
		this.context = context;
		this.helper = NoteDbHelper.getInstance(context);
	}
}
