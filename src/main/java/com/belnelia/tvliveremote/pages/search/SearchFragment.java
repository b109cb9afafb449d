/*
 * Runs the search dialog. Text typed in the search box goes to the search presenter after each
 * change, and each words or prompt result from it rebuilds the panel underneath with a fresh
 * SearchResultFragment and SearchResultPresenter. The editor's search action hands the keyword to
 * the current result presenter, and key handling lets BACK rebuild the words panel when assets are
 * shown. The presenter has to be set through setPresenter before the view is created, since
 * onCreateView uses it.
 */
package com.belnelia.tvliveremote.pages.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseDialogFragment;
import com.belnelia.tvliveremote.pages.search.model.response.SearchPromptInfo;
import com.belnelia.tvliveremote.pages.search.model.response.SearchWordsInfo;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchInfo;

/**
 * Search dialog: a search box, and under it a SearchResultFragment with the hot words, the
 * keywords prompted for the typed text, or (after a search) the assets found. BACK on the assets
 * goes back to the words.
 */
public class SearchFragment extends BaseDialogFragment implements SearchContract.View {

    private SearchContract.Presenter mPresenter;

    private EditText mSearchInput;

    private SearchResultFragment mResultFragment;

    private SearchResultContract.Presenter mResultPresenter;

    /**
     * The latest prompt and hot words are kept so a rebuilt panel, as after BACK, shows them again
     * without a new request.
     */
    private SearchPromptInfo mPromptInfo;

    private SearchWordsInfo mWordsInfo;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchInput = (EditText) root.findViewById(R.id.search_input);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including a deletion down to empty text, which per the
                // contract brings back the hot words.
                mPresenter.prompt(s.toString().trim());
            }
        });
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String keyword = v.getText().toString().trim();
                // Returning false for empty text, or before any panel exists, leaves the action to
                // the default handling.
                if (!TextUtils.isEmpty(keyword) && mResultPresenter != null) {
                    mResultPresenter.search(keyword);
                    return true;
                }
                return false;
            }
        });
        mSearchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mPresenter.start();
        return root;
    }

    @Override
    public void setPresenter(SearchContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showSearchWords(SearchWordsInfo searchWordsInfo) {
        mWordsInfo = searchWordsInfo;
        // Clearing the prompt makes showResultFragment choose the hot words, since it prefers
        // prompt data when present.
        mPromptInfo = null;
        showResultFragment(false);
    }

    @Override
    public void showSearchPrompt(SearchPromptInfo searchPromptInfo) {
        mPromptInfo = searchPromptInfo;
        showResultFragment(false);
    }

    /**
     * Puts a new result panel with the current prompt (or else hot) words under the search box.
     */
    private void showResultFragment(boolean focus) {
        // Results that arrive while the dialog is not added are dropped.
        if (!isAdded()) {
            return;
        }
        mResultFragment = mPromptInfo != null
                ? SearchResultFragment.newInstance(mPromptInfo, null, focus)
                : SearchResultFragment.newInstance(null, mWordsInfo, focus);
        // Each rebuild replaces both the panel and its presenter, so this fragment keeps no
        // reference to earlier panels or their presenters.
        mResultPresenter = new SearchResultPresenter(UseCaseHandler.getInstance(), mResultFragment, new GetSearchInfo());
        // commitAllowingStateLoss lets the replace go through even after the state has been saved,
        // at the cost of losing it on restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_result_frame, mResultFragment)
                .commitAllowingStateLoss();
    }

    /**
     * BACK on the assets found shows the words again; DOWN on the last row stays there.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, and nothing is consumed until a result panel is
        // attached.
        if (event.getAction() != KeyEvent.ACTION_DOWN || mResultFragment == null || !mResultFragment.isAdded()) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mResultFragment.isAssetShowing()) {
            // Rebuilding with focus true shows the words again and consumes BACK instead of
            // passing it on.
            showResultFragment(true);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && mResultFragment.isResultFocus()) {
            return true;
        }
        return false;
    }
}
