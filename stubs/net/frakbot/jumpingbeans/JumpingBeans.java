// Stand-in for the JumpingBeans library's net.frakbot.jumpingbeans.JumpingBeans, not served by any registry: dots that jump after a text.
package net.frakbot.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public final class JumpingBeans {
    private static final int DOT_COUNT = 3;
    private static final long CYCLE_MILLIS = 1200L;

    private final TextView textView;
    private final CharSequence originalText;
    private final ValueAnimator animator;

    /** Starts building the animation for the given text view. */
    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    private JumpingBeans(final TextView textView, boolean withDots) {
        this.textView = textView;
        this.originalText = textView.getText();
        SpannableStringBuilder text = new SpannableStringBuilder(originalText);
        final JumpSpan[] dots = new JumpSpan[withDots ? DOT_COUNT : 0];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new JumpSpan();
            text.append('.');
            text.setSpan(dots[i], text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MILLIS);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // One dot at a time is raised by a quarter of the text size; the last step rests.
                int raised = (int) (animation.getAnimatedFraction() * (DOT_COUNT + 1));
                int height = Math.round(textView.getTextSize() / 4);
                for (int i = 0; i < dots.length; i++) {
                    dots[i].shift = i == raised ? -height : 0;
                }
                textView.invalidate();
            }
        });
        animator.start();
    }

    /** Stops the jumping and puts the original text back. */
    public void stopJumping() {
        animator.cancel();
        textView.setText(originalText);
    }

    public static final class Builder {
        private final TextView textView;
        private boolean withDots;

        private Builder(TextView textView) {
            this.textView = textView;
        }

        /** Appends three jumping dots to the text. */
        public Builder appendJumpingDots() {
            withDots = true;
            return this;
        }

        /** Starts the animation. */
        public JumpingBeans build() {
            return new JumpingBeans(textView, withDots);
        }
    }

    private static final class JumpSpan extends MetricAffectingSpan {
        int shift;

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += shift;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += shift;
        }
    }
}
