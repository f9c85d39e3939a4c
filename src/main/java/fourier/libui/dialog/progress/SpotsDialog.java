/*
 * An AlertDialog whose content is replaced in onCreate by a column of title, animated spots and
 * message. Title and message are kept in fields, so setTitle and setMessage may be called before
 * the views exist; showTexts copies them into the views whenever both are present and hides an
 * empty one. onStart starts the spots animation and onStop cancels it. The Builder checks for a
 * context and turns a message resource id into text before making the dialog.
 */
package fourier.libui.dialog.progress;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fourier.libui.R;

/**
 * A progress dialog without a bar: a title, a message and a row of spots that light up one after
 * the other while the dialog is shown.
 */
public class SpotsDialog extends AlertDialog {

    private CharSequence mTitle;
    private CharSequence mMessage;
    private TextView mTitleView;
    private TextView mMessageView;
    private SpotsView mSpotsView;

    /**
     * Private, so only Builder.build creates instances.
     */
    private SpotsDialog(Context context, int theme, CharSequence message) {
        super(context, theme);
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = dp(context, 24);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        content.addView(mTitleView);

        mSpotsView = new SpotsView(context);
        LinearLayout.LayoutParams spotsParams = new LinearLayout.LayoutParams(dp(context, 120), dp(context, 24));
        spotsParams.topMargin = padding / 2;
        spotsParams.bottomMargin = padding / 2;
        content.addView(mSpotsView, spotsParams);

        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(mMessageView);

        setContentView(content);
        // Applies any title or message set before the views were made.
        showTexts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mSpotsView is made in onCreate, so it is null before that runs.
        if (mSpotsView != null) {
            mSpotsView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSpotsView != null) {
            mSpotsView.stop();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        showTexts();
    }

    @Override
    public void setMessage(CharSequence message) {
        mMessage = message;
        showTexts();
    }

    /**
     * Each view is null until onCreate, in which case only the field keeps the text.
     */
    private void showTexts() {
        if (mTitleView != null) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);
        }
        if (mMessageView != null) {
            mMessageView.setText(mMessage);
            mMessageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        }
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public static class Builder {
        private Context context;
        private int themeId;
        private CharSequence message;
        private int messageId;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTheme(int themeId) {
            this.themeId = themeId;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            // Clears any text message so the resource id is the one build() resolves.
            this.message = null;
            return this;
        }

        public AlertDialog build() {
            if (context == null) {
                throw new IllegalStateException("SpotsDialog.Builder needs a context");
            }
            // Text wins over the resource id; with neither the message is null and its view stays
            // hidden.
            CharSequence text = message != null ? message : (messageId != 0 ? context.getText(messageId) : null);
            return new SpotsDialog(context, themeId, text);
        }
    }

    /**
     * Five spots; one cycle of the animation lights each in turn.
     */
    private static class SpotsView extends View {
        private static final int SPOTS = 5;

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator mAnimator;
        private float mPhase;

        SpotsView(Context context) {
            super(context);
            mPaint.setColor(ContextCompat.getColor(context, R.color.indicator_color));
        }

        void start() {
            // Stopping first keeps a second start from leaving two animators running.
            stop();
            // The phase runs 0 to 5 linearly over 1200 ms and repeats, so each spot is passed in
            // 240 ms.
            mAnimator = ValueAnimator.ofFloat(0f, SPOTS);
            mAnimator.setDuration(1200);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.addUpdateListener(animation -> {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        }

        void stop() {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancels the animator so it no longer invalidates a view that has left its window.
            stop();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float step = getWidth() / (float) SPOTS;
            float radius = Math.min(step, getHeight()) / 3f;
            for (int i = 0; i < SPOTS; i++) {
                // Distance from the phase to spot i's centre at i + 0.5, taken around the ring so
                // the glow wraps from the last spot to the first; e.g. phase 4.9 gives spot 4
                // distance 0.4 (light 0.6) and spot 0 distance min(4.4, 0.6) = 0.6 (light 0.4).
                float distance = Math.abs(mPhase - i - 0.5f);
                float light = Math.max(0f, 1f - Math.min(distance, SPOTS - distance));
                // Alpha goes from 80 unlit to 255 fully lit, and the radius from 60% to 100%.
                mPaint.setAlpha((int) (80 + 175 * light));
                canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius * (0.6f + 0.4f * light), mPaint);
            }
        }
    }
}
