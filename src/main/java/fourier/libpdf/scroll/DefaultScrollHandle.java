package fourier.libpdf.scroll;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small label a PDFView shows at its right edge with the current page number while the document
 * scrolls.
 */
public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0xCC, 0x42, 0x42, 0x42));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        setPadding(12, 6, 12, 6);
    }

    public void setPage(int page) {
        // Pages count from 0; the label counts from 1.
        setText(String.valueOf(page + 1));
    }
}
