package fourier.milab.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import fourier.milab.ui.common.data.preferences.language.Language;

/**
 * Base of the app's view screens. It applies the chosen app language, and it places each
 * screen's layout in the content_root frame of activity_milabx_base_activity, which is padded
 * clear of the system bars when the screen is drawn edge to edge.
 */
public class MiLABXBaseActivity extends AppCompatActivity {

    private FrameLayout mContentRoot;

    /**
     * Screens that handle the system bars themselves (or draw none) return false.
     */
    protected boolean isApplyEdgeToEdge() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The chosen language is applied to the base context, so this screen's resources use it.
        // The value is read when the screen is created, so a change reaches only screens created
        // or recreated afterward.
        super.attachBaseContext(Language.set(newBase, Language.sSelectedLanguage, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isApplyEdgeToEdge()) {
            // Enabled before the content is set, as EdgeToEdge requires.
            EdgeToEdge.enable(this);
        }
        super.onCreate(savedInstanceState);
        // Calls the superclass version on purpose. The overrides below put views into
        // mContentRoot, which is not set until the next line.
        super.setContentView(R.layout.activity_milabx_base_activity);
        mContentRoot = findViewById(R.id.content_root);
        if (isApplyEdgeToEdge()) {
            ViewCompat.setOnApplyWindowInsetsListener(mContentRoot, (v, insets) -> {
                // Pads clear of the system bars and the display cutout. The insets are returned
                // unconsumed, so child views still receive them.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // A subclass's layout replaces any earlier content. Subclasses must call super.onCreate
        // first, because mContentRoot is null before that.
        mContentRoot.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentRoot, true);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentRoot.removeAllViews();
        mContentRoot.addView(view, params);
    }
}
