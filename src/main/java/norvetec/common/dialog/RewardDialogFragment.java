package norvetec.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Offers a reward. The texts come from the int arguments title_id, message_id,
 * positive_button_text_id and negative_button_text_id; the positive button calls the
 * RewardCallback given as the argument "listener".
 */
public class RewardDialogFragment extends DialogFragment {
    public static final String TAG = RewardDialogFragment.class.getSimpleName();

    /**
     * Travels in the arguments, so it is Parcelable; it holds its owner's state and is only kept
     * in memory, never written out.
     */
    public abstract static class RewardCallback implements Parcelable {
        protected abstract void onRewarded();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getInt("title_id"));
        builder.setMessage(args.getInt("message_id"));
        builder.setPositiveButton(args.getInt("positive_button_text_id"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RewardCallback callback = args.getParcelable("listener");
                if (callback != null) {
                    callback.onRewarded();
                }
            }
        });
        builder.setNegativeButton(args.getInt("negative_button_text_id"), null);
        return builder.create();
    }
}
