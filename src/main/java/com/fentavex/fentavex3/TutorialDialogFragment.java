/*
 * Shows a tutorial as a dialog of cards, one card at a time, with a title, a page switcher, a row
 * of progress dots and prev/next/cancel buttons. onCreateDialog() looks up the tutorial by the
 * "ID" argument, builds the views and creates a TutorialSession. That session owns the position
 * and reports each change back through showPage(). Buttons and left/right swipes call nextCard()
 * or prevCard() on the session. The position is saved into the state bundle and passed back to a
 * new session when the dialog is recreated.
 */
package com.fentavex.fentavex3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import app.script.ResourceProvider;
import app.script.TutorialLibrary;
import app.script.TutorialLibrary.Tutorial;
import app.script.TutorialLibrary.TutorialCard;
import app.script.TutorialLibrary.TutorialSession;

import com.fentavex.fentavex3free.R;

public class TutorialDialogFragment extends androidx.fragment.app.DialogFragment implements SwipeGestureListener.OnSwipeListener {
    private Button prevButton;
    private Button nextButton;
    private Button cancelButton;
    private ViewSwitcher pageSwitcher;
    private TextView titleView;

    private ImageView [] progressIndicators;
    private LinearLayout progressHolder;

    private Drawable inactiveIndicator;
    private Drawable activeIndicator;

    private GestureDetectorCompat gestureDetector;

    private Animation slideOutLeft;
    private Animation slideOutRight;
    private Animation slideInLeft;
    private Animation slideInRight;

    /**
     * Bundle key shared by onSaveInstanceState() and onCreateDialog(), so a recreated dialog
     * resumes at the saved card.
     */
    private String sequenceKey = "cardSeqCurrent";

    /**
     * Created at the end of onCreateDialog(). The buttons, onSwipe() and onSaveInstanceState() all
     * use it, so none of them may run before that point.
     */
    private TutorialSession tutorial;

    /*
    * User has clicked cancel button
    */
    private void onCancelClicked(View view) {
        dismiss();
    }

    /*
     * User has clicked next button
     */
    private void onNextClicked(View view) {
        tutorial.nextCard();
    }

    /*
     * User has clicked previous button
     */
    private void onPrevClicked(View view) {
        tutorial.prevCard();
    }

    private void showPage(TutorialCard page, Boolean isPrevEnabled, Boolean isNextEnabled, int newPosition, int oldPosition) {
        // ViewSwitcher holds two children, and getNextView() returns the hidden one. It is filled
        // with the new card first and only then brought in by showNext(), so the visible card
        // never changes content mid-animation.
        ViewGroup view = (ViewGroup)pageSwitcher.getNextView();
        ((TextView)view.findViewById(R.id.tutorial_dialog_text)).setText(page.text);
        ((ImageView) view.findViewById(R.id.tutorial_dialog_image)).setImageDrawable((Drawable) page.getImage());

        // Direction is taken from the positions alone. Example: going from 3 to 2 counts as
        // backward, so the old card slides out to the right and the new one slides in from the
        // left. Going from 2 to 3 uses the opposite pair.
        boolean isBackward = oldPosition > newPosition;
        pageSwitcher.setOutAnimation(isBackward ? slideOutRight : slideOutLeft);
        pageSwitcher.setInAnimation(isBackward ? slideInLeft : slideInRight);
        pageSwitcher.showNext();

        // Update the progress bar
        for(int i = 0; i < progressIndicators.length; i++)
        {
            // Exactly one dot is active when newPosition is inside the card range. A position
            // outside that range leaves every dot inactive.
            progressIndicators[i].setImageDrawable(newPosition == i ? activeIndicator : inactiveIndicator);
        }

        // Enable or disable the page navigation buttons
        prevButton.setEnabled(isPrevEnabled);
        // onSwipe() checks these enabled flags, so they gate swipe navigation as well as the
        // buttons.
        nextButton.setEnabled(isNextEnabled);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // tutorial is created in onCreateDialog, so this relies on onCreateDialog having run.
        outState.putInt(sequenceKey, tutorial.getPosition());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // A missing "ID" falls back to 0.
        int tutorialId = args.getInt("ID", 0);
        Tutorial tutorialInfo = TutorialLibrary.instance.findTutorialById(tutorialId);

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View root = inflater.inflate(R.layout.tutorial_dialog, null);

        pageSwitcher = root.findViewById(R.id.tutorial_view_switcher);
        progressHolder = root.findViewById(R.id.tutorial_progress_holder);
        // Inflate and set the layout for the dialog
        builder.setView(root);

        AlertDialog alertDialog = builder.create();

        // setup the title
        titleView = (TextView)inflater.inflate(R.layout.dialog_title, null);
        alertDialog.setCustomTitle(titleView);
        titleView.setText(tutorialInfo.name);

        // The switcher calls this factory to build each of its two page views from the same
        // content layout.
        pageSwitcher.setFactory(() -> (ViewGroup)inflater.inflate(R.layout.tutorial_dialog_content, null));

        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.left_out);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.right_out);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.left_in);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.right_in);

        activeIndicator = (Drawable) ResourceProvider.instance.getResource(R.drawable.img_progress_ind_on);
        inactiveIndicator = (Drawable) ResourceProvider.instance.getResource(R.drawable.img_progress_ind_off);

        prevButton = root.findViewById(R.id.btnPrev);
        prevButton.setOnClickListener((v) -> onPrevClicked(v));
        nextButton = root.findViewById(R.id.btnNext);
        nextButton.setOnClickListener((v) -> onNextClicked(v));

        cancelButton = root.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener((v) -> onCancelClicked(v));

        gestureDetector = new GestureDetectorCompat(activity, new SwipeGestureListener(this));
        // The listener returns the detector's result. Because SwipeGestureListener.onDown()
        // returns true, the root keeps the gesture until a fling arrives.
        root.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

        // setup the progress indicators
        progressIndicators = new ImageView[tutorialInfo.getCardCount()];
        for(int i = 0; i < tutorialInfo.getCardCount(); i++)
        {
            // With a non-null root, inflate() attaches the new indicator to progressHolder and
            // returns progressHolder itself. If the holder starts empty, getChildAt(i) is
            // therefore the dot just added, and one dot is added per card.
            LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_ind, progressHolder);
            progressIndicators[i] = (ImageView)layout.getChildAt(i);
        }

        int position = TutorialSession.NO_POSITION;

        if (savedInstanceState != null)
        {
            // NO_POSITION is kept for a fresh dialog. Otherwise the position stored under
            // sequenceKey is handed to the new session.
            position = savedInstanceState.getInt(this.sequenceKey, TutorialSession.NO_POSITION);
        }

        // Every position change the session reports is forwarded straight to showPage() with its
        // enable flags and its old and new positions.
        tutorial = new TutorialSession(tutorialInfo, position, (page, isPrevEnabled, isNextEnabled, newPosition, oldPosition) ->
        {
            this.showPage(page, isPrevEnabled, isNextEnabled, newPosition, oldPosition);
        });

        return alertDialog;
    }

    @Override
    public void onSwipe(SwipeGestureListener.SwipeDirection direction) {
        // Only left and right are handled: left moves to the next card and right to the previous
        // one. Up and down match no case and are ignored.
        switch(direction)
        {
            case left:
                // left is next
                if (nextButton.isEnabled())
                {
                    onNextClicked(null);
                }
                break;
            case right:
                // right is previous
                if (prevButton.isEnabled())
                {
                    onPrevClicked(null);
                }

                break;
        }
    }
}
