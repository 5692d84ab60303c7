/*
 * A yes/no confirmation overlay, inflated from imgly_popup_confirm and added on top of a given
 * parent view. show attaches it once and fades it in over 300 ms. Either button reports its answer
 * to the optional Listener, and then dismiss removes the overlay. The parent field records whether
 * the popup is attached, so repeated show or dismiss calls do nothing.
 */
package ly.img.android.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ly.img.android.R;

public class ConfirmPopupView extends RelativeLayout {

    private Listener listener;
    /**
     * Non-null only while the popup is attached; it guards show and dismiss against repeats.
     */
    private ViewGroup parent;

    public ConfirmPopupView(Context context) {
        super(context);

        // Passing this as the root attaches the inflated layout to the popup, so the button
        // lookups search inside it.
        View contentView = inflate(context, R.layout.imgly_popup_confirm, this);

        contentView.findViewById(R.id.agreeButton)
                .setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The listener is notified before removal, so it runs while the
                                // popup is still attached.
                                if (listener != null) {
                                    listener.onResult(true);
                                }

                                dismiss();
                            }
                        }
                );

        contentView.findViewById(R.id.disagreeButton)
                .setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    listener.onResult(false);
                                }

                                dismiss();
                            }
                        }
                );

    }

    public ConfirmPopupView setListener(Listener listener) {
        this.listener = listener;

        // Returns this so calls can be chained, as in setListener(l).show(root).
        return this;
    }

    public void dismiss() {
        if (parent != null) {
            parent.removeView(this);
            // Cleared so the popup can be shown again later.
            parent = null;
        }
    }

    public void show(View view) {
        if (parent == null) {
            // The view passed in must be a ViewGroup for this cast to succeed.
            ViewGroup parent = (ViewGroup) view;

            parent.addView(this);

            this.parent = parent;

            // The animator starts from getAlpha(), so setting 0 first makes the fade run from 0 to
            // 1 over 300 ms.
            setAlpha(0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 1f));
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }

    public interface Listener {

        void onResult(boolean agreed);

    }

}
