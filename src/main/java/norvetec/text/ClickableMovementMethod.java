/*
 * Lets a TextView with clickable spans react to taps while keeping arrow-key movement. On a touch
 * down or up it maps the touch point to a text offset and looks for a ClickableSpan there. It
 * selects that span on down or calls its onClick on up, consuming the event. Other touches, and
 * touches that find no span, go to the arrow-key behaviour. getInstance hands out one shared
 * object created on first use.
 */
package norvetec.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableMovementMethod extends ArrowKeyMovementMethod {

    private static ClickableMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new ClickableMovementMethod();

        return sInstance;
    }

    @Override
    public final boolean onTouchEvent(
            TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // Converts view coordinates into layout coordinates: for example, x = 50 with 10 px of
            // left padding and no scroll gives x = 40 inside the text layout.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            final Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off+1, off, ClickableSpan.class);
            // The second query, around the position before the offset, is used only when the first
            // one finds nothing.
            final ClickableSpan[] link2 = buffer.getSpans(off, off-1, ClickableSpan.class);

            if (link.length == 0)
                link = link2;

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // When several spans match, only the first one found is clicked or selected.
                    link[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));

                }

                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
