/*
 * Downloads three NOAA hurricane RSS feeds (Atlantic, Eastern Pacific and Central Pacific) one
 * after another, and turns each into a list of FeedItem objects with a hand-written byte scanner.
 * onCreate starts the Atlantic request, and each successful response starts the next basin's
 * request. The Atlantic and E. Pacific bodies are parsed on the app executor, and the C. Pacific
 * body is parsed on the OkHttp callback thread. Each synchronized parser fills its own basin list
 * and sets its ready flag; the parser that finds the other two flags set appends all three lists
 * to itemList and notifies the host. A failed request or body read sets loadedData, notifies the
 * host at once and stops the chain.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("WeakerAccess")
public class FeedParserFragment extends Fragment {

    /**
     * The host activity implements this. Every call to onTaskCompleted in this class is posted
     * through the app's mainThreadHandler: once after the three-basin merge, or once when a
     * request or a body read fails.
     */
    interface ParserCallback {
        void onTaskCompleted();
    }

    /**
     * Set in onAttach and cleared in onDetach. Each posted notification reads it when it runs, not
     * when it is posted.
     */
    private ParserCallback mCallback;
    /**
     * Each flag is set by its basin's parser and cleared again by the get method that starts that
     * basin's request. The merge happens only when all three are true at once.
     */
    private boolean atlanticReady = false, ePacificReady = false, cPacificReady = false;
    /**
     * Receives the three basin lists in the order Atlantic, E. Pacific, C. Pacific when the last
     * parser finishes. It is appended to and never cleared here.
     */
    public final ArrayList<FeedItem> itemList = new ArrayList<>();
    /**
     * These per-basin buffers are filled only by their own synchronized parser, which adds a
     * placeholder item when nothing qualifies. That keeps every basin represented in itemList
     * after a merge.
     */
    private final ArrayList<FeedItem> atlanticList = new ArrayList<>();
    private final ArrayList<FeedItem> ePacificList = new ArrayList<>();
    private final ArrayList<FeedItem> cPacificList = new ArrayList<>();
    /**
     * False while a request chain is in flight. It becomes true after the merge or after any
     * failure, so the host can tell that onTaskCompleted has been sent.
     */
    public boolean loadedData;

    public FeedParserFragment() {
    }

    /**
     * Stores viewLocation and url under the keys "VIEW" and "URL" in the arguments bundle, which
     * the framework keeps when it recreates the fragment.
     */
    public static FeedParserFragment newInstance(int viewLocation, String url) {
        FeedParserFragment fragment = new FeedParserFragment();

        Bundle args = new Bundle();
        args.putInt("VIEW", viewLocation);
        args.putString("URL", url);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host receives results only if it implements ParserCallback. Otherwise no fetch is
        // started, because the first request checks mCallback.
        if (context instanceof ParserCallback) {
            mCallback = (ParserCallback) context;
        } else {
            mCallback = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Before API M only this deprecated overload is called by the framework, so the host is
        // taken as the callback here. On newer versions onAttach(Context) has already set or
        // cleared it.
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback = (ParserCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //keep this around for quick screen rotation
        setRetainInstance(true);
        // Because the instance is retained, onCreate does not run again on rotation, so this reset
        // and the fetch happen once per fragment instance.
        cPacificReady = ePacificReady = atlanticReady = false;
        // Only the Atlantic request is started here. The E. Pacific and C. Pacific requests are
        // started from the previous basin's successful response.
        getAtlanticStorms();
    }

    @Override
    public void onDetach() {
        // Cleared so a late notification, which checks mCallback on the main thread, does not reach
        // a detached host. A retained fragment gets the new host in onAttach after a rotation.
        mCallback = null;
        super.onDetach();
    }

    /**
     * Starts the first link of the chain. It returns without a request when no callback host is
     * attached or the app instance is missing, and then loadedData keeps its previous value and
     * nobody is notified.
     */
    private void getAtlanticStorms() {
        atlanticReady = false;
        final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();

        if (mCallback == null || earthPlusApp == null) {
            return;
        }

        // Cleared before enqueueing so the host sees the data as pending until a merge or a
        // failure sets it again.
        loadedData = false;

        final WeakReference<FeedParserFragment> weakFragment = new WeakReference<>(this);

        earthPlusApp.getOkhttpClient().newCall(new Request.Builder().url("https://www.nhc.noaa.gov/index-at.xml").build()).enqueue(new Callback() {
            // The fragment is read from the weak reference once, when this callback object is
            // built inside this method.
            final FeedParserFragment fragment = weakFragment.get();

            @Override
            public void onFailure(Call call, IOException e) {
                // An I/O failure sets loadedData and posts a notification. No later basin is
                // requested, so no merge runs and itemList is not filled by this chain.
                if (fragment != null) {
                    loadedData = true;

                    earthPlusApp.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (fragment != null) {
                    try {
                        // The whole body is read into memory on the OkHttp thread. The parser then
                        // scans the raw bytes, and a read failure takes the catch path below.
                        final byte[] content = response.body().bytes();

                        // The Atlantic parse runs on the app executor so that the E. Pacific
                        // request can be enqueued right away. The two therefore overlap, and their
                        // finishing order is not fixed.
                        EarthPlusApp.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                fragment.parseAtlanticContent(content);
                            }
                        });

                        // Continues the chain. This is reached only after a successful body read,
                        // so a failing basin stops all later basins.
                        fragment.getEPacificStorms();
                    } catch (Exception e) {
                        // Any exception while reading or scheduling ends the chain the same way as
                        // onFailure: loadedData is set and a single notification is posted.
                        loadedData = true;

                        earthPlusApp.mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Second link of the chain, reached only from the Atlantic response. It does not check
     * mCallback, so the request runs even if the host has detached in the meantime.
     */
    private void getEPacificStorms() {
        ePacificReady = false;
        final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();

        if (earthPlusApp == null) {
            return;
        }

        loadedData = false;

        final WeakReference<FeedParserFragment> weakFragment = new WeakReference<>(this);

        earthPlusApp.getOkhttpClient().newCall(new Request.Builder().url("https://www.nhc.noaa.gov/index-ep.xml").build()).enqueue(new Callback() {
            final FeedParserFragment fragment = weakFragment.get();

            @Override
            public void onFailure(Call call, IOException e) {
                if (fragment != null) {
                    loadedData = true;

                    earthPlusApp.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (fragment != null) {
                    try {
                        final byte[] content = response.body().bytes();

                        // Parsed off the OkHttp thread, as with the Atlantic body, while the C.
                        // Pacific request is started on the next line.
                        EarthPlusApp.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                fragment.parseEPacificContent(content);
                            }
                        });

                        fragment.getCPacificStorms();
                    } catch (Exception e) {
                        loadedData = true;

                        earthPlusApp.mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Last link of the chain. Its response has no successor to start, so the body is parsed
     * directly on the OkHttp callback thread.
     */
    private void getCPacificStorms() {
        cPacificReady = false;
        final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();

        if (earthPlusApp == null) {
            return;
        }

        loadedData = false;

        final WeakReference<FeedParserFragment> weakFragment = new WeakReference<>(this);

        earthPlusApp.getOkhttpClient().newCall(new Request.Builder().url("https://www.nhc.noaa.gov/index-cp.xml").build()).enqueue(new Callback() {
            final FeedParserFragment fragment = weakFragment.get();

            @Override
            public void onFailure(Call call, IOException e) {
                if (fragment != null) {
                    loadedData = true;

                    earthPlusApp.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (fragment != null) {
                    try {
                        final byte[] content = response.body().bytes();
                        // This parse is synchronized with the other two, so it waits if an
                        // executor parse of another basin is still running.
                        fragment.parseCPacificContent(content);
                    } catch (Exception e) {
                        loadedData = true;

                        earthPlusApp.mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.mCallback != null) fragment.mCallback.onTaskCompleted();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Scans the feed byte by byte with a set of state flags instead of an XML parser. Tags are
     * recognised by fixed byte prefixes, and the text offsets are computed from each tag's known
     * length. An item is kept only when both a trimmed title and a summary were found.
     */
    private synchronized void parseAtlanticContent(final byte[] content) {
        // Stops one byte short of the end. Every match still reads several bytes ahead of i.
        final int length = content.length - 1;

        boolean inItem = false, inTitle = false, inDescription = false, inCdata = false,
                hasDescription = false, summaryLink = false;
        int titleStart = 0, descStart = 0, titleLength = 0, descLength = 0;

        for (int i = 0; i < length; i++) {

            // Matches the prefix "<item". An item stays open until "</item" is seen, and the title
            // and description scans only run inside an item.
            if (!inItem && content[i] == '<' && content[i + 1] == 'i' && content[i + 2] == 't' && content[i + 3] == 'e' && content[i + 4] == 'm') {
                inItem = true;
            }

            if (inItem && !inTitle && content[i] == '<' && content[i + 1] == 't' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'l' && content[i + 5] == 'e') {
                // "<title>" is 7 bytes, so i moves to the first byte of the title text. The checks
                // below then run on that byte in the same pass.
                i = i + 7;
                titleStart = i;
                inTitle = true;
            }

            if (inTitle) {
                if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    // "<![CDATA[" is 9 bytes. For "<title><![CDATA[Ana Graphics]]></title>",
                    // titleStart lands on 'A'. The later "</" comes 15 bytes further on, so
                    // titleLength = 15 - 3 = 12, which drops the "]]>".
                    i = i + 9;
                    titleStart = i;
                    inCdata = true; //must include ]]>
                }
                if (content[i] == '<' && content[i + 1] == '/') {

                    if (inCdata) {
                        titleLength = (i - titleStart - 3);
                        inCdata = false;
                    } else {
                        titleLength = (i - titleStart);
                    }
                    inTitle = false;

                }
            }

            if (inItem && !inDescription && content[i] == '<' && content[i + 1] == 'd' && content[i + 2] == 'e' && content[i + 3] == 's' && content[i + 4] == 'c') {
                // "<description>" is 13 bytes, so descStart first points just past the opening
                // tag. A CDATA section found next moves it again.
                i = i + 13;
                descStart = i;
                inDescription = true;
                hasDescription = true;
            }

            if (inDescription) {
                // A description ends at either "</desc" or "]]>". When it is wrapped in CDATA, the
                // "]]>" comes first, so the closing bracket is never part of the summary.
                if ((content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'd' && content[i + 3] == 'e' && content[i + 4] == 's' && content[i + 5] == 'c') ||
                        (content[i] == ']' && content[i + 1] == ']' && content[i + 2] == '>')) {
                    descLength = (i - descStart);
                    inCdata = false;
                    inDescription = false;
                } else if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    // After skipping "<![CDATA[", descStart is the first byte of the CDATA text on
                    // every branch of the scan below. The scan only decides summaryLink.
                    i = i + 9;
                    inCdata = true;

                    // Looks ahead from the CDATA start. summaryLink becomes true when "a href"
                    // appears before the first "]]". A zero byte five positions ahead also ends
                    // the search.
                    for (int j = 0; ; j++) {
                        if (content[i + j] == ']' && content[i + j + 1] == ']') {
                            descStart = i;
                            break;
                        } else if (content[i + j] == 'a' && content[i + j + 1] == ' ' && content[i + j + 2] == 'h' && content[i + j + 3] == 'r' && content[i + j + 4] == 'e' && content[i + j + 5] == 'f') {
                            descStart = i;
                            summaryLink = true;
                            break;
                        } else if (content[i + j + 5] == 0) {
                            descStart = i;
                            break;
                        }
                    }

                }
            }

            // On "</item" an item is built from the offsets recorded since "<item". The state
            // flags are then cleared for the next item.
            if (inItem && content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'e' && content[i + 5] == 'm') {
                FeedItem item = new FeedItem();

                if (titleLength > 3) {
                    final String trimmedTitle = new String(content, titleStart, titleLength);
                    // The title is cut just before "graphic", case-insensitively, and the
                    // preceding space is dropped. For "Tropical Storm Ana Graphics" the index is
                    // 19, so the title becomes "Tropical Storm Ana". Titles without the word, or
                    // with it at index 0 or 1, stay null, and the item is dropped.
                    final int graphicIndex = trimmedTitle.toLowerCase(Locale.US).indexOf("graphic");

                    if (graphicIndex > 1) {
                        item.title = trimmedTitle.substring(0, graphicIndex - 1);
                    }
                }

                // Descriptions of 5 bytes or fewer are ignored. Such an item then has no summary
                // and is not added.
                if (hasDescription && descLength > 5) {
                    item.summary = new String(content, descStart, descLength);
                }

                item.summaryLink = summaryLink;
                item.basin = "Atlantic Cyclone Basin";

                // Both parts are required here. The C. Pacific parser uses a looser rule that also
                // accepts a link.
                if (item.title != null && item.summary != null) {
                    atlanticList.add(item);
                }

                inItem = false;
                hasDescription = false;
                summaryLink = false;
            }

            //early exit
            if (content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'r' && content[i + 3] == 's' && content[i + 4] == 's') {
                break;
            }
        }

        // The placeholder uses a shorter basin label than real items and sets isEmpty, so the host
        // can show it as a "no storms" row instead of a storm entry.
        if (atlanticList.isEmpty()) {
            FeedItem item = new FeedItem();
            item.title = "No storms in the Atlantic cyclone basin.";
            item.isEmpty = true;
            item.basin = "Atlantic";
            atlanticList.add(item);
        }

        atlanticReady = true;

        // Whichever parser sets its flag last, seeing the other two already true, merges all three
        // lists in the fixed order Atlantic, E. Pacific, C. Pacific and posts one onTaskCompleted.
        // The flag is cleared again so the same merge cannot repeat; the three parsers are
        // synchronized, so only one of them checks and merges at a time.
        if (cPacificReady && ePacificReady) {
            atlanticReady = false;
            final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();

            if (earthPlusApp != null) {

                itemList.addAll(atlanticList);
                itemList.addAll(ePacificList);
                itemList.addAll(cPacificList);

                loadedData = true;

                earthPlusApp.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onTaskCompleted();
                    }
                });
            }
        }
    }

    /**
     * Same scanner and item rules as the Atlantic parser, with a different basin label and list.
     * It is one of the three merge points.
     */
    private synchronized void parseEPacificContent(final byte[] content) {
        final int length = content.length - 1;

        boolean inItem = false, inTitle = false, inDescription = false, inCdata = false,
                hasDescription = false, summaryLink = false;
        int titleStart = 0, descStart = 0, titleLength = 0, descLength = 0;

        for (int i = 0; i < length; i++) {

            if (!inItem && content[i] == '<' && content[i + 1] == 'i' && content[i + 2] == 't' && content[i + 3] == 'e' && content[i + 4] == 'm') {
                inItem = true;
            }

            if (inItem && !inTitle && content[i] == '<' && content[i + 1] == 't' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'l' && content[i + 5] == 'e') {
                i = i + 7;
                titleStart = i;
                inTitle = true;
            }

            if (inTitle) {
                if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    i = i + 9;
                    titleStart = i;
                    inCdata = true; //must include ]]>
                }
                if (content[i] == '<' && content[i + 1] == '/') {

                    if (inCdata) {
                        titleLength = (i - titleStart - 3);
                        inCdata = false;
                    } else {
                        titleLength = (i - titleStart);
                    }
                    inTitle = false;

                }
            }

            if (inItem && !inDescription && content[i] == '<' && content[i + 1] == 'd' && content[i + 2] == 'e' && content[i + 3] == 's' && content[i + 4] == 'c') {
                i = i + 13;
                descStart = i;
                inDescription = true;
                hasDescription = true;
            }

            if (inDescription) {
                if ((content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'd' && content[i + 3] == 'e' && content[i + 4] == 's' && content[i + 5] == 'c') ||
                        (content[i] == ']' && content[i + 1] == ']' && content[i + 2] == '>')) {
                    descLength = (i - descStart);
                    inCdata = false;
                    inDescription = false;
                } else if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    i = i + 9;
                    inCdata = true;

                    for (int j = 0; ; j++) {
                        if (content[i + j] == ']' && content[i + j + 1] == ']') {
                            descStart = i;
                            break;
                        } else if (content[i + j] == 'a' && content[i + j + 1] == ' ' && content[i + j + 2] == 'h' && content[i + j + 3] == 'r' && content[i + j + 4] == 'e' && content[i + j + 5] == 'f') {
                            descStart = i;
                            summaryLink = true;
                            break;
                        } else if (content[i + j + 5] == 0) {
                            descStart = i;
                            break;
                        }
                    }

                }
            }

            if (inItem && content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'e' && content[i + 5] == 'm') {
                FeedItem item = new FeedItem();

                if (titleLength > 3) {
                    final String trimmedTitle = new String(content, titleStart, titleLength);
                    final int graphicIndex = trimmedTitle.toLowerCase(Locale.US).indexOf("graphic");

                    if (graphicIndex > 1) {
                        item.title = trimmedTitle.substring(0, graphicIndex - 1);
                    }
                }

                if (hasDescription && descLength > 5) {
                    item.summary = new String(content, descStart, descLength);
                }

                item.summaryLink = summaryLink;
                item.basin = "E. Pacific Cyclone Basin";

                if (item.title != null && item.summary != null) {
                    ePacificList.add(item);
                }

                inItem = false;
                hasDescription = false;
                summaryLink = false;
            }

            //early exit
            if (content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'r' && content[i + 3] == 's' && content[i + 4] == 's') {
                break;
            }
        }

        if (ePacificList.isEmpty()) {
            FeedItem item = new FeedItem();
            item.title = "No storms in the E. Pacific cyclone basin.";
            item.isEmpty = true;
            item.basin = "Eastern Pacific";

            ePacificList.add(item);
        }

        // The merge check repeats the Atlantic rule with the other two flags. Whichever parser
        // finishes last among the three is the one that appends to itemList.
        final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();
        ePacificReady = true;

        if (atlanticReady && cPacificReady) {
            ePacificReady = false;

            if (earthPlusApp != null) {
                itemList.addAll(atlanticList);
                itemList.addAll(ePacificList);
                itemList.addAll(cPacificList);

                loadedData = true;

                earthPlusApp.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onTaskCompleted();
                    }
                });
            }
        }
    }

    /**
     * Extends the shared scanner with <link> and <guid> handling. It cuts titles at "graphics",
     * drops items that link to data files, and keeps items whose link or summary is present. Items
     * whose only link is a site root are left out.
     */
    private synchronized void parseCPacificContent(final byte[] content) {
        final int length = content.length - 1;

        boolean inItem = false, inTitle = false, inLink = false, inDescription = false,
                inCdata = false, inGuid = false, hasLink = false, hasGuid = false,
                hasDescription = false, summaryLink = false;

        int titleStart = 0, linkStart = 0, descStart = 0, guidStart = 0, titleLength = 0,
                linkLength = 0, descLength = 0, guidLength = 0;

        for (int i = 0; i < length; i++) {

            if (!inItem && content[i] == '<' && content[i + 1] == 'i' && content[i + 2] == 't' && content[i + 3] == 'e' && content[i + 4] == 'm') {
                inItem = true;
            }

            if (inItem && !inTitle && content[i] == '<' && content[i + 1] == 't' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'l' && content[i + 5] == 'e') {
                i = i + 7;
                titleStart = i;
                inTitle = true;
            }

            if (inTitle) {
                if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    i = i + 9;
                    titleStart = i;
                    inCdata = true; //must include ]]>
                }
                if (content[i] == '<' && content[i + 1] == '/') {
                    if (inCdata) {
                        titleLength = (i - titleStart - 3);
                        inCdata = false;
                    } else {
                        titleLength = (i - titleStart);
                    }

                    inTitle = false;
                }
            }

            if (inItem && !inLink && (content[i] == '<' && content[i + 1] == 'l' && content[i + 2] == 'i' && content[i + 3] == 'n' && content[i + 4] == 'k')) {
                // "<link>" is 6 bytes, so linkStart is the first byte of the URL. The link text
                // runs up to the next "</".
                i = i + 6;
                linkStart = i;
                inLink = true;
            }

            if (inLink) {
                if (content[i] == '<' && content[i + 1] == '/') {
                    linkLength = (i - linkStart);
                    inLink = false;
                }
                // This is set on the iteration the link opens. From then on the guid branch below
                // is skipped for the rest of this item, so a <link> takes precedence over a guid.
                hasLink = true;
            }

            // A guid is read only when the item has no link so far, and only when it is not marked
            // isPermaLink="false".
            if (inItem && !hasLink && !inGuid && (content[i] == '<' && content[i + 1] == 'g' && content[i + 2] == 'u' && content[i + 3] == 'i' && content[i + 4] == 'd')) {
                boolean isPermaLink = true;
                // Scans the guid start tag up to its '>'. A match on `ink="` followed by 'f' marks
                // the guid as not a permalink, and that guid is skipped entirely.
                for (int j = 0; i + j < length; j++) {
                    if (content[i + j] == '>') {
                        break;
                    }

                    if (content[i + j] == 'i' && content[i + j + 1] == 'n' && content[i + j + 2] == 'k' && content[i + j + 3] == '=' && content[i + j + 4] == '\"') {
                        if (content[i + j + 5] == 'f') {
                            isPermaLink = false;
                            break;
                        }
                    }
                }

                if (isPermaLink) {
                    //skip to just past the closing '>' of the guid tag
                    while (true) {
                        // For a bare "<guid>", the loop stops with i on the '>' five bytes ahead.
                        // guidStart is then the byte after it, where the guid text begins.
                        guidStart = i + 1;
                        if (content[i] == '>' || guidStart >= length) {
                            break;
                        }
                        i = guidStart;
                    }

                    i = guidStart;
                    inGuid = true;
                }
            }

            if (inGuid) {
                // The guid text ends at the next "</". Its length is kept for the item built at
                // "</item".
                if (content[i] == '<' && content[i + 1] == '/') {
                    guidLength = (i - guidStart);
                    inGuid = false;
                }
                hasGuid = true;
            }

            if (inItem && !inDescription && (content[i] == '<' && content[i + 1] == 'd' && content[i + 2] == 'e' && content[i + 3] == 's' && content[i + 4] == 'c')) {
                i = i + 13;
                descStart = i;
                inDescription = true;
                hasDescription = true;
            }

            if (inDescription) {
                if ((content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'd' && content[i + 3] == 'e' && content[i + 4] == 's' && content[i + 5] == 'c') ||
                        (content[i] == ']' && content[i + 1] == ']' && content[i + 2] == '>')) {
                    descLength = (i - descStart);
                    inCdata = false;
                    inDescription = false;
                } else if (content[i] == '<' && content[i + 1] == '!' && content[i + 2] == '[' && content[i + 3] == 'C') {
                    i = i + 9;
                    inCdata = true;

                    for (int j = 0; ; j++) {
                        if (content[i + j] == ']' && content[i + j + 1] == ']') {
                            descStart = i;
                            break;
                        } else if (content[i + j] == 'a' && content[i + j + 1] == ' ' && content[i + j + 2] == 'h' && content[i + j + 3] == 'r' && content[i + j + 4] == 'e' && content[i + j + 5] == 'f') {
                            descStart = i;
                            summaryLink = true;
                            break;
                        } else if (content[i + j + 5] == 0) {
                            descStart = i;
                            break;
                        }
                    }

                }
            }

            if (inItem && (content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'i' && content[i + 3] == 't' && content[i + 4] == 'e' && content[i + 5] == 'm')) {
                FeedItem item = new FeedItem();

                if (titleLength > 3) {
                    final String trimmedTitle = new String(content, titleStart, titleLength);
                    // Unlike the other two parsers, this one searches for "graphics" with an s. A
                    // title that contains only "Graphic" is therefore dropped here.
                    final int graphicIndex = trimmedTitle.toLowerCase(Locale.US).indexOf("graphics");

                    if (graphicIndex > 1) {
                        item.title = trimmedTitle.substring(0, graphicIndex - 1);
                    }
                }

                if (hasLink && linkLength > 5) {
                    item.link = new String(content, linkStart, linkLength);

                    // A link to a .zip, .kmz or .xml file clears the title, and that drops the
                    // item in the filter below.
                    if (item.link.contains(".zip") || item.link.contains(".kmz") || item.link.contains(".xml")) {
                        item.title = null;
                    }
                } else if (hasGuid && guidLength > 5) {
                    item.link = new String(content, guidStart, guidLength);
                }

                if (hasDescription && descLength > 5) {
                    item.summary = new String(content, descStart, descLength);
                }

                item.summaryLink = summaryLink;
                item.basin = "Central Pacific Cyclone Basin";

                //skip items that only link to the site root
                if (item.title != null && (item.link != null || item.summary != null)
                        && (item.link == null || (!item.link.equals("http://www.nhc.noaa.gov/")
                        && !item.link.equals("https://www.nhc.noaa.gov/") && !item.link.equals("http://www.prh.noaa.gov/")
                        && !item.link.equals("https://www.prh.noaa.gov/")))) {
                    cPacificList.add(item);
                }

                // The link, guid and description flags are cleared along with inItem, so an
                // earlier item's link cannot block the next item's guid.
                inItem = hasLink = hasGuid = hasDescription = summaryLink = false;

            }

            //early exit
            if (content[i] == '<' && content[i + 1] == '/' && content[i + 2] == 'r' && content[i + 3] == 's' && content[i + 4] == 's') {
                break;
            }
        }

        // Same placeholder rule as the other basins, labelled "Central Pacific".
        if (cPacificList.isEmpty()) {
            FeedItem item = new FeedItem();
            item.title = "No storms in the C. Pacific cyclone basin.";
            item.isEmpty = true;
            item.basin = "Central Pacific";

            cPacificList.add(item);
        }

        cPacificReady = true;

        // Last of the three merge points. Clearing cPacificReady stops the flags from triggering a
        // second merge.
        if (atlanticReady && ePacificReady) {
            cPacificReady = false;

            final EarthPlusApp earthPlusApp = EarthPlusApp.getInstance();

            if (earthPlusApp != null) {
                itemList.addAll(atlanticList);
                itemList.addAll(ePacificList);
                itemList.addAll(cPacificList);

                loadedData = true;

                earthPlusApp.mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onTaskCompleted();
                    }
                });
            }
        }
    }
}
