/*
 * Fragment with a search field and a close button that runs live searches in the owning screen's
 * search session. onCreateView wires the field. Each text change calls onSearchTextChanged. Enter,
 * D-pad center and the close button dispatch the close action, and the search IME action dismisses
 * the soft input. Searching stays inert until bind supplies the owner and the vault and sets the
 * flag the field's condition reads. updateVisibility reads a fade timer, shows or hides the view
 * and scales it by the fade value, reposting itself while the timer runs.
 */
package com.JalnoVo.Parole.Android;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import core.app.threads.Step;
import app.util.anim.Interpolators;
import app.util.anim.TimedAnimator;
import app.util.anim.ValueAnimation;
import com.JalnoVo.Android.Widget.BarButton;
import com.JalnoVo.Android.Widget.EditTextSIP;
import com.JalnoVo.Android.Widget.RelativePanel;
import com.JalnoVo.Parole.SearchSession;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class SearchBar extends Fragment {

    /**
     * Fade animation of the bar.
     */
    private class AnimationState {
        /**
         * fadeAnimation goes from 0 to 1.0 along an ease curve, driven by this timer, which is
         * built with 200L.
         */
        public TimedAnimator fadeTimer = new TimedAnimator(200L);
        public ValueAnimation fadeAnimation =
                new ValueAnimation(0, 1.0f, fadeTimer, new Interpolators.Ease());
    }

    private EditTextSIP searchText;
    private BarButton closeButton;
    private View rootView;

    Step searchJob;
    private ActivityClassic owner;
    private SyncVault searchEngine;
    private SearchSession searchSession;

    /**
     * When false, onSearchTextChanged returns before any search starts.
     */
    private boolean liveSearch = true;

    /**
     * Returned by the field's condition; it stays false until bind runs.
     */
    private boolean searchEnabled = false;

    private AnimationState animationState = new AnimationState();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.searchbar, container, false);

        searchText = (EditTextSIP) rootView.findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onSearchTextChanged();
            }
        });
        searchText.setCondition(new EditTextSIP.SipCondition() {
            @Override
            public boolean isMet() {
                return searchEnabled;
            }
        });
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Acting only on ACTION_DOWN keeps one key press from dispatching close twice.
                // Other keys return false and reach the field's default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                     (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    Channels.actionClose.dispatch(rootView, null);
                    return true;
                }
                return false;
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false, so the field's default handling still
                // applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText.dismissSip(true);
                    handled = true;
                }
                return handled;
            }
        });
        closeButton = (BarButton) rootView.findViewById(R.id.searchbar_close);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Channels.actionClose.dispatch(rootView, null);
                    }
                });

        scheduleUpdate();

        return rootView;
    }

    /**
     * rootView is set only in onCreateView, so a call from bind before the view exists does
     * nothing.
     */
    private void scheduleUpdate() {
        if (rootView == null) return;
        updateVisibility();
    }

    private void onSearchTextChanged() {
        if (searchEngine == null) return;
        if (!liveSearch) return;

        // The session is read from the owner again on every change, so the latest one is used.
        // Without an owner or a session, the text change is ignored.
        searchSession = owner == null ? null : owner.searchSession;
        if (searchSession == null)  return;
        searchJob = owner.searchControl.listener;

        searchSession.search(searchText.getText().toString(), true, true);
        // searchJob runs when the search is done (it reloads the screen's list); attaching it again
        // after every text change keeps it once.
        searchSession.listener.attach(searchJob);
    }

    /** Binds the bar to the screen's search: the open vault, its search session and list refresh. */
    public void bind(ActivityClassic activity) {
        owner = activity;
        // The vault is taken from ParoleActivity.currentMaster when bind runs; if that is null,
        // onSearchTextChanged never searches.
        searchEngine = ParoleActivity.currentMaster;
        searchEnabled = true;
        scheduleUpdate();
    }

    public void updateVisibility() {
        final View view = getView();
        if (view == null) return;

        // setTime moves the fade timer to the current animation clock. A positive result keeps the
        // bar VISIBLE; zero or less makes it INVISIBLE, which still keeps its layout space.
        boolean isVisible = animationState.fadeTimer.setTime(AnimationUtils.currentAnimationTimeMillis()) > 0;
        view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        RelativePanel.setChildScale(view, animationState.fadeAnimation.value());

        // While the timer runs, updateTask reposts every 30 ms so each step recomputes visibility
        // and scale. Once the timer stops, no further post is made.
        if (animationState.fadeTimer.isRunning())
            view.postDelayed(updateTask, 30L);
    }

    /**
     * Kept in a field so the same Runnable is posted on every repeat.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };
}
