package norvetec.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A utility class for intent.
 */
public class IntentUtil {
    private static final String TAG = IntentUtil.class.getSimpleName();

    /**
     * Starts a view intent.
     * @param context the context
     * @param uri the uri
     * @return true when the activity starts successfully, or false when the activity wasn't found
     */
    private static boolean startViewIntent(Context context, Uri uri) {
        // Returns false instead of throwing when no app handles the intent.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a software input panel
     * @param context the context
     * @param view the view
     * @return true if the software input panel is shown, or false otherwise
     */
    public static boolean showSoftInput(Context context, View view) {
        // Tries to show the keyboard first. If that is refused, the view is made focusable and
        // asked for focus, then the loop tries again. It returns false once focus cannot be taken,
        // or when the view already has it, since asking again would be refused again.
        while(true) {
            InputMethodManager imm = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // No input method service is available, so the keyboard cannot be shown.
            if (imm == null) {
                return false;
            }
            boolean result = imm.showSoftInput(view, 0);
            if (result) {
                return true;
            }
            /*
             * Make the view focusable and retry as long as it can take the focus.
             */
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            if (view.isFocused() || !view.requestFocus()) {
                return false;
            }
        }
    }

    /**
     * Opens a url.
     * @param context the context
     * @param url the url
     * @return true when the activity starts successfully, or false when the activity wasn't found
     */
    public static boolean openUrl(Context context, String url) {
        // Uri.parse does not validate its input, so a malformed url reaches startActivity and
        // returns false only if no app accepts it.
        return startViewIntent(context, Uri.parse(url));
    }

    /**
     * Uses {@link #shareIntent(Context, String, String, Uri, CharSequence)}.
     *
     * @param context the context
     * @param text a text
     * @param uri the uri
     * @param chooserTitle the chooser title
     * @return true when the activity starts successfully, false when the activity wasn't found
     */
    public static boolean shareStream(Context context, String text, Uri uri,
            CharSequence chooserTitle){
        // Sends no subject; text and uri are still dropped or attached by the rules in
        // shareIntent.
        return IntentUtil.shareIntent(context, null,  text,  uri, chooserTitle);
    }

    /**
     * Uses {@link #shareTextWithSubject(Context, String, String, CharSequence)}.
     *
     * @param context the context
     * @param text a text
     * @param chooserTitle a chooser title
     * @return true when the activity starts successfully, or false when the activity wasn't found
     */
    public static boolean shareText(Context context, String text, CharSequence chooserTitle) {
        // Shares text without a subject or a stream.
        return shareTextWithSubject(context, null, text, chooserTitle);
    }

    /**
     * Shares a text or a stream.
     *
     * @param context the context
     * @param subject a subject
     * @param text a text
     * @param uri the uri
     * @param chooserTitle a chooser title
     * @return true when the activity starts successfully, false while the activity wasn't found
     */
    private static boolean shareIntent(Context context,
                                              String subject, String text, Uri uri,
                                              CharSequence chooserTitle) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        // The type is always text/plain, even when a stream uri is attached.
        intent.setType("text/plain");

        // Null or empty subject and text are left out instead of being sent as empty extras.
        if (subject != null && !"".equals(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null && !"".equals(text))
            intent.putExtra(Intent.EXTRA_TEXT, text);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
            // A chooser is shown every time, so no default target is remembered. Only
            // ActivityNotFoundException is caught; other exceptions reach the caller.
            context.startActivity(Intent.createChooser(intent, chooserTitle));
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses {@link #shareIntent(Context, String, String, Uri, CharSequence)}.
     *
     * @param context the context
     * @param subject a subject
     * @param text a text
     * @param chooserTitle a chooser title
     * @return true when the activity starts successfully, false while the activity wasn't found
     */
    public static boolean shareTextWithSubject(Context context,
                                        String subject, String text,
                                        CharSequence chooserTitle) {
        return shareIntent(context, subject, text, null, chooserTitle);
    }
}
