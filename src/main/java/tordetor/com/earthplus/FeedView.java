package tordetor.com.earthplus;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

/**
 * Lists the tropical cyclones of the three NHC basins. A retained, tagged FeedParserFragment does
 * the download, so the list survives a rotation; a row opens its summary or its page.
 */
public class FeedView extends Activity implements FeedParserFragment.ParserCallback, FeedRecyclerViewAdapter.ItemClickListener
{
    /**
     * The retained fragment is added and found again under this tag, so a recreated activity gets
     * the same download.
     */
    private static final String FEED_TASK_FRAGMENT = "feed_task_fragment";
    private FeedParserFragment feedParserFragment;
    private FeedRecyclerViewAdapter mRecyclerAdapter;
    private StickyBannerPlacement bannerPlacement;
    private FrameLayout adContainerView;
    private WebView loading;
    private String theURL;
    /**
     * Stays false unless one of the two purchase flags is set; ads are then never touched.
     */
    private boolean isAdFree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedslist);
        adContainerView = findViewById(R.id.ad_view_container);
        SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        // Either purchase flag turns off every ad call in onResume and onPause.
        isAdFree = prefs.getBoolean("PREMIUM", false) || prefs.getBoolean("ADFREE", false);
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded.
        if (extras == null)
        {
            return;
        }
        setTitle(extras.getInt("TITLE"));
        theURL = extras.getString("URL");
        loading = findViewById(R.id.webview);
        RecyclerView rv = findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(this));

        FragmentManager fm = getFragmentManager();
        // A fragment found by tag means the activity was recreated; its list is shown if it has
        // finished, otherwise it calls onTaskCompleted on this activity when it does.
        feedParserFragment = (FeedParserFragment) fm.findFragmentByTag(FEED_TASK_FRAGMENT);
        // A fragment that has already loaded its data has no callback left to make, so its list is
        // shown at once.
        if (feedParserFragment != null && feedParserFragment.loadedData)
        {
            showList();
        }
        else
        {
            loading.setVisibility(View.VISIBLE);
            loading.loadUrl("file:///android_asset/loading.html");
            if (feedParserFragment == null)
            {
                feedParserFragment = FeedParserFragment.newInstance(extras.getInt("LAYERTYPE"), theURL);
                // The fragment is added without a container, so it is reachable only by its tag.
                fm.beginTransaction().add(feedParserFragment, FEED_TASK_FRAGMENT).commit();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!isAdFree)
        {
            // AATKit resume and pause are paired and both skipped when ad-free.
            AATKit.onActivityResume(this);
            EarthPlusApp app = EarthPlusApp.getInstance();
            if (app != null)
            {
                // An interstitial takes priority; the banner is attached only when none is shown.
                FullscreenPlacement fullscreenPlacement = app.getInterstitialIfAvailable();
                if (fullscreenPlacement != null)
                {
                    fullscreenPlacement.show();
                }
                else
                {
                    bannerPlacement = app.getBannerIfAvailable();
                    if (bannerPlacement != null)
                    {
                        bannerPlacement.setContentGravity(Gravity.CENTER);
                        View bannerView = bannerPlacement.getPlacementView();
                        if (bannerView != null)
                        {
                            adContainerView.addView(bannerView);
                            // Auto reload starts only once the banner view is in the container;
                            // onPause stops it.
                            bannerPlacement.startAutoReload();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        if (!isAdFree)
        {
            if (bannerPlacement != null)
            {
                // bannerPlacement keeps its last value, so after a resume that showed an
                // interstitial this stops the previous banner.
                bannerPlacement.stopAutoReload();
            }
            AATKit.onActivityPause(this);
            // Removing the banner view keeps the next onResume from adding a second copy.
            adContainerView.removeAllViews();
        }
        super.onPause();
    }

    @Override
    public void onTaskCompleted()
    {
        // The callback can come from another thread. The list is built on the UI thread and
        // skipped once this activity is destroyed, because the retained fragment can outlive it.
        runOnUiThread(() ->
        {
            if (!isDestroyed())
            {
                showList();
            }
        });
    }

    /**
     * Needs feedParserFragment and its itemList in place. Each call builds a new adapter over the
     * fragment's list.
     */
    private void showList()
    {
        loading.setVisibility(View.GONE);
        RecyclerView rv = findViewById(R.id.list);
        rv.setVisibility(View.VISIBLE);
        mRecyclerAdapter = new FeedRecyclerViewAdapter(this, feedParserFragment.itemList, false);
        mRecyclerAdapter.setClickListener(this);
        rv.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onItemClick(View view, int position)
    {
        FeedItem item = mRecyclerAdapter.getItem(position);
        // The "No storms in the ... basin." rows open nothing.
        if (item.isEmpty)
        {
            return;
        }
        // Stays null for a row with neither a usable summary nor a link, so the tap does nothing.
        Intent intent = null;
        // A summary row whose summary is null falls through to its link.
        if (item.summaryLink && item.summary != null)
        {
            intent = new Intent(this, CycloneView.class);
            // The URL is only the base for relative links in the summary.
            intent.putExtra("URL", item.link != null ? item.link : theURL);
            intent.putExtra("SUMMARY", item.summary);
            intent.putExtra("SUMMARYLINK", true);
        }
        else if (item.link != null)
        {
            intent = new Intent(this, WebContentActivity.class);
            intent.putExtra("URL", item.link);
        }
        if (intent != null)
        {
            startActivity(intent);
        }
    }
}
