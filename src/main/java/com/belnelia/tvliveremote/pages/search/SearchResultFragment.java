/*
 * Shows search results inside a TV remote search page, in one of four mutually exclusive views:
 * keyword prompts in a list, hot words in a grid, matched assets in a list, or a no-result text.
 * onCreateView reads the prompt and words data passed through newInstance and fills the first two
 * views. Later, the presenter pushes full search results through updateSearchResult. Clicking a
 * prompt or hot word sends that keyword to the presenter's search. Clicking an asset opens a
 * detail dialog. Each show* method makes exactly one view visible and hides the other three.
 */
package com.belnelia.tvliveremote.pages.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.BaseFragment;
import com.belnelia.tvliveremote.pages.portal.TVLivePresenter;
import com.belnelia.tvliveremote.pages.portal.VideoDetailFragment;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetBindedDeviceList;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetMarquees;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetVideoList;
import com.belnelia.tvliveremote.pages.portal.usecase.UnBindDevice;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchByCategoryBean;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchByCategoryList;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchPromptBean;
import com.belnelia.tvliveremote.pages.search.model.response.SearchInfo;
import com.belnelia.tvliveremote.pages.search.model.response.SearchPromptInfo;
import com.belnelia.tvliveremote.pages.search.model.response.SearchWordsInfo;
import com.belnelia.tvliveremote.pages.search.model.response.WordsBean;
import com.belnelia.tvliveremote.utils.StatisticsUtil;

import java.util.List;

public class SearchResultFragment extends BaseFragment implements SearchResultContract.View {

    /**
     * Argument keys shared by newInstance, which writes them, and the init methods, which read
     * them back from getArguments.
     */
    private static final String KEY_PROMPT_INFO = "PromptInfo";
    private static final String KEY_WORDS_INFO = "WordsInfo";
    private static final String KEY_FOCUS = "focus";

    /**
     * Assigned through setPresenter. The prompt and hot-word click listeners call search on it, so
     * it must be set before the user can click an item.
     */
    private SearchResultContract.Presenter mPresenter;


    private ListView lv_result;
    private GridView gv_result;
    private TextView tv_result;
    private TextView search_title;
    private ListView gv_asset;

    /**
     * The init methods read getArguments without a null check, so this fragment has to be created
     * through this factory rather than a bare constructor. The focus flag decides whether the
     * populated prompt or words view takes input focus right after inflation.
     */
    public static SearchResultFragment newInstance(SearchPromptInfo searchPromptInfo, SearchWordsInfo searchWordsInfo, boolean focus) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_PROMPT_INFO, searchPromptInfo);
        args.putSerializable(KEY_WORDS_INFO, searchWordsInfo);
        args.putBoolean(KEY_FOCUS, focus);

        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_result, container, false);

        search_title = (TextView) root.findViewById(R.id.search_result_title);
        tv_result = (TextView) root.findViewById(R.id.tv_result);
        lv_result = (ListView) root.findViewById(R.id.lv_result);
        gv_result = (GridView) root.findViewById(R.id.gv_result);
        gv_asset = (ListView) root.findViewById(R.id.gv_asset);
        // Order matters here. initSearchWordsResult runs last, so when both prompt data and a
        // "video" words entry are present, the words grid's title, visibility and focus request
        // override those set for the prompt list.
        initSearchResult();
        initSearchWordsResult();
        return root;
    }


    /**
     * Looks for a words entry whose field code is "video" and shows its hot list in the grid. The
     * loop does not stop at the first match, so if several entries match, the last one's adapter
     * and title stay in place. Null info, an empty words list, or no matching entry leave the
     * views untouched.
     */
    private void initSearchWordsResult() {
        SearchWordsInfo searchWordsInfo = (SearchWordsInfo) getArguments()
                .get(KEY_WORDS_INFO);
        if (searchWordsInfo != null && !searchWordsInfo.getWords().isEmpty()) {
            for (WordsBean wordsBean : searchWordsInfo.getWords()) {
                if ("video".equals(wordsBean.getFieldCode())) {
                    search_title.setText("推荐影视");
                    gv_result.setAdapter(new SearchWordsAdapter(wordsBean));
                    gv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Hot-list items are plain strings (see SearchWordsAdapter.getItem),
                            // so the clicked word itself becomes the new search keyword.
                            Object item = gv_result.getAdapter().getItem(position);
                            if (item instanceof String) {
                                mPresenter.search((String) item);
                            }
                        }
                    });
                    showWordsResult();
                    if (getArguments().getBoolean(KEY_FOCUS)) {
                        gv_result.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * A null prompt argument does nothing. A present but null or empty result list switches to the
     * no-result text. Otherwise the prompts fill the list and the list is shown. For example, a
     * prompt info holding three beans gives a three-row list whose clicks go to promptListener.
     */
    private void initSearchResult() {
        SearchPromptInfo searchPromptInfo = (SearchPromptInfo) getArguments()
                .get(KEY_PROMPT_INFO);
        if (searchPromptInfo != null) {
            if (searchPromptInfo.getResult() == null || searchPromptInfo.getResult().isEmpty()) {
                showNoneResult();
            } else {
                search_title.setText("猜你想搜");
                lv_result.setAdapter(new SearchPromptResultAdapter(searchPromptInfo));
                lv_result.setOnItemClickListener(promptListener);
                showPromptResult();
                if (getArguments().getBoolean(KEY_FOCUS)) {
                    lv_result.requestFocus();
                }
            }
        }
    }


    /**
     * This and the next three show methods toggle the same four views, so adding a new result view
     * means hiding it in every one of them.
     */
    private void showWordsResult() {
        gv_result.setVisibility(View.VISIBLE);
        lv_result.setVisibility(View.GONE);
        tv_result.setVisibility(View.GONE);
        gv_asset.setVisibility(View.GONE);
    }

    private void showPromptResult() {
        lv_result.setVisibility(View.VISIBLE);
        gv_result.setVisibility(View.GONE);
        tv_result.setVisibility(View.GONE);
        gv_asset.setVisibility(View.GONE);
    }

    /**
     * Focus and selection move to the first asset so remote-control navigation starts at the top
     * of fresh results.
     */
    private void showAssetResult() {
        gv_asset.setVisibility(View.VISIBLE);

        lv_result.setVisibility(View.GONE);
        gv_result.setVisibility(View.GONE);
        tv_result.setVisibility(View.GONE);
        gv_asset.requestFocus();
        gv_asset.setSelection(0);
    }

    private void showNoneResult() {
        tv_result.setVisibility(View.VISIBLE);
        lv_result.setVisibility(View.GONE);
        gv_result.setVisibility(View.GONE);
        gv_asset.setVisibility(View.GONE);
    }


    @Override
    public void setPresenter(SearchResultContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Rows in lv_result are SearchPromptBean objects, and a click searches for that bean's
     * keyword.
     */
    private AdapterView.OnItemClickListener promptListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = lv_result.getAdapter().getItem(position);
            if (item instanceof SearchPromptBean) {
                SearchPromptBean searchPromptBean = (SearchPromptBean) item;
                mPresenter.search(searchPromptBean.getKeyWord());
            }
        }
    };

    /**
     * A null info shows the no-result text. Otherwise every category's items are gathered into the
     * first category and shown as one flat asset list.
     */
    @Override
    public void updateSearchResult(SearchInfo info) {
        if (info != null) {
            search_title.setText("搜索结果");
            // Merge all categories into the first one
            SearchByCategoryList datas = info.getResult().get(0);
            for (int i = 0; i < info.getResult().size(); i++) {
                if (info.getResult().get(i) != null) {
                    List<SearchByCategoryBean> list = info.getResult().get(i).getResult();
                    if (i != 0 && list != null && list.size() != 0) {
                        datas.getResult().addAll(list);
                    }
                }
            }
            SearchResultAdapter searchResultAdapter = new SearchResultAdapter(datas);
            gv_asset.setAdapter(searchResultAdapter);
            gv_asset.setOnItemClickListener(assetListener);
            searchResultAdapter.notifyDataSetChanged();
            showAssetResult();
        } else {
            showNoneResult();
        }
    }

    @Override
    public boolean isAssetShowing() {
        // The null check lets this be called before onCreateView has bound the views.
        return gv_asset != null && gv_asset.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isResultFocus() {
        // True only when a focused view has its last row selected. For example, with 5 assets and
        // gv_asset focused, the selected position must be 4.
        return (lv_result.hasFocus() && lv_result.getSelectedItemPosition() == lv_result.getCount() - 1)
                || (gv_result.hasFocus() && gv_result.getSelectedItemPosition() == gv_result.getCount() - 1)
                || (gv_asset.hasFocus() && gv_asset.getSelectedItemPosition() == gv_asset.getCount() - 1);
    }


    /**
     * Opens the clicked asset's details in a dialog, keyed by its resource code, and reports the
     * asset name to statistics after the dialog is shown.
     */
    private AdapterView.OnItemClickListener assetListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = gv_asset.getAdapter().getItem(position);
            if (item instanceof SearchByCategoryBean) {
                SearchByCategoryBean searchByCategoryBean = (SearchByCategoryBean) item;

                VideoDetailFragment detailFragment = VideoDetailFragment.newInstance(searchByCategoryBean.getResourceCode());
                // The presenter is built with the detail fragment as its view plus one instance of
                // each portal use case. It is not stored in a field of this class.
                new TVLivePresenter(UseCaseHandler.getInstance(), detailFragment, new GetQrcode(), new GetLinkcode(), new GetDeviceInfo(), new GetBindedDeviceList(), new GetVideoList(), new GetAssetInfo(), new GetAssetSrcInfo(), new UnBindDevice(), new GetMarquees());
                detailFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_DETAIL_TAG");
                StatisticsUtil.reportSearchResult(searchByCategoryBean.getAssetName());
            }
        }
    };

    /**
     * Backs gv_asset with the first category's result list, which updateSearchResult has already
     * filled with the merged items. Positions double as item ids.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private final SearchByCategoryList info;

        private SearchResultAdapter(SearchByCategoryList info) {
            this.info = info;
        }

        @Override
        public int getCount() {
            return info.getResult().size();
        }

        @Override
        public Object getItem(int position) {
            return info.getResult().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Holder pattern: new rows are inflated once and their child views cached in a tag.
            // Recycled rows reuse the tag instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_asset_layout, null);

                holder.poster_image = (ImageView) convertView.findViewById(R.id.poster_image);
                holder.video_title = (TextView) convertView.findViewById(R.id.video_title);
                holder.video_time = (TextView) convertView.findViewById(R.id.video_time);
                holder.video_type = (TextView) convertView.findViewById(R.id.video_type);
                holder.video_director = (TextView) convertView.findViewById(R.id.video_director);
                holder.video_star = (TextView) convertView.findViewById(R.id.video_star);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SearchByCategoryBean searchByCategoryBean = info.getResult().get(position);

            holder.video_title.setText(searchByCategoryBean.getAssetName());
            holder.video_time.setText(searchByCategoryBean.getYear());
            holder.video_type.setText(searchByCategoryBean.getAssetTag());
            holder.video_director.setText(searchByCategoryBean.getDirector());
            holder.video_star.setText(searchByCategoryBean.getLeadingActor());
            // The poster URL is the server prefix joined to the first poster's local path. Loading
            // goes through Glide into the cached image view.
            Glide.with(convertView.getContext()).load(searchByCategoryBean.getPosterServer() + searchByCategoryBean.getPosterList().get(0).getLocalPath()).into(holder.poster_image);
            return convertView;
        }

        private class ViewHolder {
            public ImageView poster_image;
            public TextView video_title;
            public TextView video_time;
            public TextView video_type;
            public TextView video_director;
            public TextView video_star;
        }
    }

    /**
     * Backs the hot-word grid. Each item is a String from the hot list, which is what the grid's
     * click listener expects.
     */
    private class SearchWordsAdapter extends BaseAdapter {
        private final WordsBean info;

        private SearchWordsAdapter(WordsBean info) {
            this.info = info;
        }

        @Override
        public int getCount() {
            return info.getHotList().size();
        }

        @Override
        public Object getItem(int position) {
            return info.getHotList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_keyword_layout, null);

                holder.textView = (TextView) convertView
                        .findViewById(R.id.tv_key);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(info.getHotList().get(position));
            return convertView;
        }

        private class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Backs the prompt list. getItem returns the SearchPromptBean itself and getView shows only
     * its keyword, so promptListener can recover the full bean from a clicked row.
     */
    private class SearchPromptResultAdapter extends BaseAdapter {

        private final SearchPromptInfo info;

        private SearchPromptResultAdapter(SearchPromptInfo info) {
            this.info = info;
        }

        @Override
        public int getCount() {
            return info.getResult().size();
        }

        @Override
        public Object getItem(int position) {
            return info.getResult().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_keyword_layout, null);

                holder.textView = (TextView) convertView
                        .findViewById(R.id.tv_key);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(info.getResult().get(position).getKeyWord());
            return convertView;
        }

        private class ViewHolder {
            public TextView textView;
        }
    }

}
