/*
 * Shows a help dialog anchored to the bottom of the screen. It has two texts with clickable spans:
 * one opens the knowledge base in a browser, the other starts an email whose body is the text
 * given to newInstance. Swiping down on the content dismisses the dialog, and every dismiss calls
 * the static listener that newInstance stored. onCreateDialog, onViewCreated and onStart shape the
 * window: no dimming, full width at the bottom, a custom animation and an inset background.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import de.cketti.mailto.EmailIntentBuilder;

import java.util.Objects;

public class FastHelpDialogFragment extends DialogFragment
{
    /**
     * The listener is static, so every instance shares it and each newInstance call replaces the
     * previous one.
     */
    private static Listener dismissListener;

    static FastHelpDialogFragment newInstance(String details, Listener listener)
    {
        FastHelpDialogFragment fastHelpDialogFragment = new FastHelpDialogFragment();
        dismissListener = listener;

        Bundle args = new Bundle();
        args.putString("text", details);
        fastHelpDialogFragment.setArguments(args);
        return fastHelpDialogFragment;
    }

    public interface Listener
    {
        void onDismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // ErrorFragment passes a callback here that scales its page back to full size.
        dismissListener.onDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The dialog's title feature is turned off before the content view is built.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fast_help_layout, container, false);

        String text;
        Bundle args = getArguments();
        if (args != null)
        {
            // The default text is used only when the "text" key is missing.
            text = args.getString("text", "Опишите детали проблемы");

            SpannableString middleText = new SpannableString(getString(R.string.fastHelpTextMid));
            SpannableString bottomText = new SpannableString(getString(R.string.fastHelpTextBottom));

            int start_1, end_1, start_2, end_2;
            // The span bounds are character offsets into the localized strings. One pair is used
            // for Russian and the other for all other languages, so editing either string means
            // updating its offsets. The first pair marks the mail link in the bottom text and the
            // second pair marks the knowledge base link in the middle text.
            if(!getResources().getConfiguration().locale.getLanguage().equals("ru"))
            {
                start_1 = 23;
                end_1 = 34;
                start_2 = 80;
                end_2 = 94;
            }
            else
            {
                start_1 = 28;
                end_1 = 40;
                start_2 = 75;
                end_2 = 86;
            }

            ClickableSpan knowledgeBaseSpan = new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kb.vendor.example/"));
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };

            ClickableSpan mailSpan = new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    // start returns false when no app can handle the email intent, and the toast
                    // then reports it.
                    boolean success = EmailIntentBuilder.from(requireActivity())
                            .to("mobilehelp@vendor.example")
                            .body(text)
                            .subject("Error report")
                            .start();

                    if(!success)
                        Toast.makeText(requireContext(), R.string.install_a_mailbox, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };

            middleText.setSpan(knowledgeBaseSpan, start_2, end_2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            bottomText.setSpan(mailSpan, start_1, end_1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView middleStr = rootView.findViewById(R.id.fast_help_mid);
            TextView bottomStr = rootView.findViewById(R.id.fast_help_bottom);

            middleStr.setText(middleText);
            // A transparent highlight stops a colored flash on tap, and LinkMovementMethod is
            // required for the ClickableSpans to receive clicks.
            middleStr.setHighlightColor(Color.TRANSPARENT);
            middleStr.setMovementMethod(LinkMovementMethod.getInstance());

            bottomStr.setText(bottomText);
            bottomStr.setHighlightColor(Color.TRANSPARENT);
            bottomStr.setMovementMethod(LinkMovementMethod.getInstance());
        }

        GestureDetector gestureDetector
                = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true from onDown keeps the detector tracking the gesture so that
                // onFling can fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY)
            {
                try
                {
                    // Example: a fling from y 100 to y 300 with under 250 px sideways drift and
                    // velocityY 500 passes the 120 px and 200 px/s limits and dismisses. More than
                    // 250 px of sideways drift, or a fast upward fling, is ignored.
                    if (Math.abs(event1.getX() - event2.getX()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    else if (((event1.getY() - event2.getY()) > (SWIPE_MIN_DISTANCE)) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY))
                        return false;
                    else if (((event2.getY() - event1.getY()) > (SWIPE_MIN_DISTANCE)) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY))
                        FastHelpDialogFragment.this.dismiss();
                }
                catch (Exception ignored){}
                return super.onFling(event1, event2, velocityX, velocityY);
            }

            private final int SWIPE_MAX_OFF_PATH = 250;
            private final int SWIPE_MIN_DISTANCE = 120;
            private final int SWIPE_THRESHOLD_VELOCITY = 200;

        });


        // The root view's touch events feed the detector, which is what makes the swipe work.
        rootView.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The window gets the custom animation style, and the dim behind the dialog is removed.
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.MyAnimation_Window;
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Gravity and full width anchor the dialog along the bottom edge.
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);

        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The inset background is applied once the view exists.
        Objects.requireNonNull(requireDialog().getWindow()).setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.fast_help_inset, null));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null)
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
