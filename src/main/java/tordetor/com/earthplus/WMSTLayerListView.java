/*
 * Shows a list of map layers loaded by a retained NASAParserFragment and adds the one the user
 * picks to LayerModel before closing. On first creation it shows a loading page and starts the
 * fragment with the URL and animation flag from the intent. When the fragment calls
 * onTaskCompleted, it builds the adapter from the fragment's layerList. After recreation it finds
 * the same fragment by tag and builds the adapter at once. Search text, from the action-bar
 * SearchView or a SearchDialog result, filters that full list, and D-pad keys move a grey
 * highlight through the rows.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.FullscreenPlacement;
import com.intentsoftware.addapptr.StickyBannerPlacement;

import java.util.ArrayList;

public class WMSTLayerListView extends Activity
    implements SearchView.OnQueryTextListener, LayerItemFeedRecyclerViewAdapter.ItemClickListener,
    NASAParserFragment.ParserCallback {

  private final boolean isTV = false;
  private LayerItemFeedRecyclerViewAdapter mRecyclerAdapter;
  private MenuItem searchMenuItem;
  private SearchView searchView;
  private NASAParserFragment nasaParserFragment;
  /**
   * Tag under which the parser fragment is added, so a recreated activity can find the running or
   * finished fragment instead of starting a new one.
   */
  private static final String WMST_TASK_FRAGMENT = "wmst_task_fragment";
  private StickyBannerPlacement bannerPlacement;
  private FrameLayout adContainerView;
  private WebView loading;
  /**
   * True when either the PREMIUM or the ADFREE preference is set; onResume and onPause skip all ad
   * handling then.
   */
  private boolean isAdFree = false;
  /**
   * Static, so the highlighted row index is shared by every instance of this activity and survives
   * recreation; the D-pad handler keeps it within 0..count-1.
   */
  private static int selectedPos;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedslist);
    adContainerView = findViewById(R.id.ad_view_container);
    SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
    Bundle extras = getIntent().getExtras();
    // Without extras nothing is set up: the loading view, list and adapter stay null, so key and
    // search handling fall through.
    if (extras != null) {
      String url = extras.getString("URL");
      int titleInt = extras.getInt("TITLE", -1);
      boolean isAnimated = extras.getBoolean("ANIMATED", false);
      if (titleInt > -1) {
        setTitle(titleInt);
      }
      if (prefs.getBoolean("PREMIUM", false)) {
        isAdFree = true;
      } else {
        isAdFree = prefs.getBoolean("ADFREE", false);
      }
      loading = findViewById(R.id.webview);

      RecyclerView rv = findViewById(R.id.list);
      rv.setLayoutManager(new LinearLayoutManager(this));

      FragmentManager fm = getFragmentManager();
      nasaParserFragment = (NASAParserFragment) fm.findFragmentByTag(WMST_TASK_FRAGMENT);

      // No fragment under the tag means a fresh start: show the loading page and let the fragment
      // fetch the list. Otherwise the retained fragment's layerList is shown directly.
      if (nasaParserFragment == null) {
        if (!isDestroyed()) {
          loading.setVisibility(FrameLayout.VISIBLE);
          loading.loadUrl("file:///android_asset/loading.html");
        }
        nasaParserFragment = NASAParserFragment.newInstance(url, isAnimated);
        fm.beginTransaction().add(nasaParserFragment, WMST_TASK_FRAGMENT).commit();
      } else {
        rv.setVisibility(RecyclerView.VISIBLE);
        mRecyclerAdapter = new LayerItemFeedRecyclerViewAdapter(this, nasaParserFragment.layerList,false);
        mRecyclerAdapter.setClickListener(this);
        rv.setAdapter(mRecyclerAdapter);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Shows an available interstitial; only when there is none does it place a banner, centred in
   * the container, and start its auto reload.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!isAdFree) {
      AATKit.onActivityResume(this);
      EarthPlusApp app = EarthPlusApp.getInstance();
      if (app != null) {
        FullscreenPlacement fullscreenPlacement = app.getInterstitialIfAvailable();
        if (fullscreenPlacement != null) {
          fullscreenPlacement.show();
        } else {
          bannerPlacement = app.getBannerIfAvailable();
          if (bannerPlacement != null) {
            bannerPlacement.setContentGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            View bannerView = bannerPlacement.getPlacementView();
            if (bannerView != null) {
              adContainerView.addView(bannerView);
              bannerPlacement.startAutoReload();
            }
          }
        }
      }
    }
  }

  /**
   * Stops the banner reload and empties the container, so the banner view has no parent when
   * onResume adds it again.
   */
  @Override
  protected void onPause() {
    if (!isAdFree) {
      if (bannerPlacement != null) {
        bannerPlacement.stopAutoReload();
      }
      AATKit.onActivityPause(this);
      adContainerView.removeAllViews();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (loading != null) {
      loading.setVisibility(WebView.GONE);
      loading = null;
    }
    super.onDestroy();
  }

  /**
   * D-pad and gamepad navigation over the list. Each key press first whitens every bound row, then
   * the handler greys the row at selectedPos. Up and down are consumed; other keys go to the
   * default dispatch.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (mRecyclerAdapter == null) {
      return super.dispatchKeyEvent(event);
    }
    int count = mRecyclerAdapter.getItemCount();
    int lastItem = count - 1;
    RecyclerView rv = findViewById(R.id.list);
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (rv != null) {
        for (int itemPos = 0; itemPos < count; itemPos++) {
          RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(itemPos);
          if (viewHolder != null) {
            View itemView = viewHolder.itemView;
            itemView.setBackgroundColor(Color.WHITE);
          }
        }
      }
      int keyCode = event.getKeyCode();
      switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_DPAD_CENTER:
          if (rv != null) {
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(selectedPos);
            if (viewHolder != null) {
              viewHolder.itemView.performClick();
            }
          }
          break;
        // Decrement clamped at 0: from 0 it goes to -1 and back to 0, so the first row stays
        // selected.
        case KeyEvent.KEYCODE_DPAD_UP:
          if (rv != null && selectedPos >= 0) {
            selectedPos--;
            if (selectedPos < 0) {
              selectedPos = 0;
            }
            scrollToPosition(rv, selectedPos);
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(selectedPos);
            if (viewHolder != null) {
              View itemView = viewHolder.itemView;
              itemView.setBackgroundColor(Color.LTGRAY);
            }
          }
          return true;
        // Increment clamped at the last row: with 5 items, 4 becomes 5 and is set back to 4.
        case KeyEvent.KEYCODE_DPAD_DOWN:
          if (rv != null && selectedPos < count) {
            selectedPos++;
            if (selectedPos > lastItem) {
              selectedPos = lastItem;
            }
            scrollToPosition(rv, selectedPos);
            RecyclerView.ViewHolder viewHolder = rv.findViewHolderForAdapterPosition(selectedPos);
            if (viewHolder != null) {
              viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
            }
          }
          return true;
        // Button B acts as the back key.
        case KeyEvent.KEYCODE_BUTTON_B:
          onBackPressed();
          return true;
        default:
          break;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Drops the menusearch entry and wires the inline SearchView, so typed text reaches
   * onQueryTextChange.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.search, menu);
    menu.removeItem(R.id.menusearch);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    if (searchManager != null) {
      searchMenuItem = menu.findItem(R.id.search);
      searchView = (SearchView)searchMenuItem.getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setSubmitButtonEnabled(true);
      searchView.setOnQueryTextListener(this);
      searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  /**
   * Only non-empty text with an adapter in place filters the list; otherwise it returns false and
   * the list is left as it is.
   */
  @Override
  public boolean onQueryTextChange(String newText) {
    if (newText != null && !newText.isEmpty() && mRecyclerAdapter != null) {
      filterContent(newText);
      return true;
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menusearch) {
      Intent intent = new Intent(this, SearchDialog.class);
      startActivityForResult(intent, 100);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The request code is not checked: any OK result carrying a non-empty SEARCHTEXT filters the
   * list.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && data != null && mRecyclerAdapter != null) {
      String text = data.getStringExtra("SEARCHTEXT");
      if (text != null && !text.isEmpty()) {
        filterContent(text);
      }
    }
  }

  /**
   * Called by the parser fragment when loading ends. Hides the loading page and builds the adapter
   * from the fragment's list.
   */
  @Override
  public void onTaskCompleted() {
    if (loading != null) {
      loading.setVisibility(WebView.GONE);
    }
    RecyclerView rv = findViewById(R.id.list);
    rv.setLayoutManager(new LinearLayoutManager(this));
    mRecyclerAdapter = new LayerItemFeedRecyclerViewAdapter(this, nasaParserFragment.layerList,false);
    mRecyclerAdapter.setClickListener(this);
    rv.setAdapter(mRecyclerAdapter);
  }

  /**
   * Wraps the chosen LayerData in an enabled LayerItem and adds it to the shared LayerModel. A
   * title "Snow" on an animated layer is shown as "Snow - animated". Then it closes any open
   * search and sets ServerView.popToRootActivity before finishing.
   */
  @Override
  public void onItemClick(View view, int position) {
    LayerItem layer = new LayerItem();
    LayerData layerData = mRecyclerAdapter.getItem(position);
    if (layerData != null) {
      layer.displayName = layerData.isAnimated ? (layerData.title + " - animated") : layerData.title;
      layer.layerData = layerData;
      layer.isEnabled = true;
      layer.layerID = 1;
      LayerModel.getInstance().addLayer(layer);
    }

    if (searchView != null && searchView.isShown()) {
      searchMenuItem.collapseActionView();
      searchView.setQuery("", false);
    }
    ServerView.popToRootActivity = true;
    finish();
  }

  /**
   * Removing the listener before adding it keeps it registered only once when keys repeat during a
   * scroll.
   */
  private void scrollToPosition(RecyclerView rv, int position) {
    rv.removeOnScrollListener(onScrollListener);
    rv.addOnScrollListener(onScrollListener);
    rv.smoothScrollToPosition(position);
  }

  /**
   * A smooth scroll may reach the target row before its holder is bound, so the grey highlight is
   * set again once scrolling stops, and the listener then removes itself.
   */
  final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        recyclerView.removeOnScrollListener(this);
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPos);
        if (viewHolder != null) {
          viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
        }
      }
    }
  };

  /**
   * Matches case-insensitively against the full layerList rather than the rows shown, so each
   * query starts from every layer: "snow" matches "Snow Cover".
   */
  private void filterContent(String text) {
    ArrayList<LayerData> searchResults = new ArrayList<>();
    for (LayerData data : nasaParserFragment.layerList) {
      if (data.title.toLowerCase().contains(text.toLowerCase())) {
        searchResults.add(data);
      }
    }
    mRecyclerAdapter.filterList(searchResults);
  }
}
