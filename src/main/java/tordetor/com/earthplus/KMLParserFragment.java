/*
 * A retained fragment that downloads the HTML page at the URL given to newInstance and scans it
 * for cyclone links. It adds one LayerData per qualifying storm to layerList. The request starts
 * in onCreate only when arguments exist and the host implements ParserCallback, so onAttach must
 * run first. On success, failure or a parse exception, loadedData is set and the host is told on
 * the main thread through notifyHost. onDetach drops the callback so a retained instance stops
 * calling a host that has gone.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class KMLParserFragment extends Fragment {
	public final ArrayList<LayerData> layerList;
	private ParserCallback mCallback;
	public boolean loadedData;

	public static KMLParserFragment newInstance(String currentURL) {
		Bundle args = new Bundle();
		KMLParserFragment fragment = new KMLParserFragment();
		args.putString("URL", currentURL);
		fragment.setArguments(args);
		return fragment;
	}
	
	public KMLParserFragment() {
		layerList = new ArrayList<LayerData>();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// A host that does not implement ParserCallback leaves mCallback null, and onCreate then
		// starts no request.
		mCallback = (activity instanceof ParserCallback)? (ParserCallback)activity: null;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// Below API 23 only this Activity overload is called, so the callback is set here. The
		// cast throws if the host does not implement ParserCallback.
		if(Build.VERSION.SDK_INT < 23){
			mCallback = (ParserCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with layerList and loadedData, across recreation of the host
		// activity.
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null && mCallback != null) {
			loadedData = false;
			String urlStr = args.getString("URL", "");
			// A weak reference lets a collected fragment be skipped when the response arrives late;
			// a detached one keeps the result for the host that attaches next.
			final WeakReference<KMLParserFragment> weakFragment = new WeakReference<>(this);
			// Needs an attached activity to reach the shared OkHttpClient and main-thread handler.
			final EarthPlusApp app = (EarthPlusApp)getActivity().getApplication();
			OkHttpClient client = app.getOkhttpClient();
			Request request = new Request.Builder().url(urlStr).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					KMLParserFragment kmlParseFragment = weakFragment.get();
					if (kmlParseFragment != null) {
						// A failed request still reports completion, with layerList left empty.
						loadedData = true;
						kmlParseFragment.notifyHost(app);
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					KMLParserFragment kmlParseFragment = weakFragment.get();
					if (kmlParseFragment != null) {
						try {
							String outsideHTML = response.body().string();
							String matchStr = "tc-bin/tc_home2.cgi?YEAR=";
							final String tagEndStr = "\"";
							int startInd = 0;
							int matchInd = outsideHTML.indexOf(matchStr, startInd);
							while (matchInd > 0) {
								int tagEnd = outsideHTML.indexOf(tagEndStr, matchInd);
								// The link runs up to the next double quote that closes the
								// attribute; a link too short to hold the year is skipped.
								if (tagEnd > matchInd + 28) {
									String cycloneURLStr = outsideHTML.substring(matchInd, tagEnd);
									// matchStr is 25 characters long, so the YEAR value starts at
									// index 25, and 27 to 29 takes its last two digits. For
									// example, YEAR=2019 gives "19".
									String yearStr = cycloneURLStr.substring(27, 29);
									String basinStr = null;
									String basinMatchStr = "BASIN=";
									int basinInd = cycloneURLStr.indexOf(basinMatchStr);
									if (basinInd > 0) {
										// Skips the 6 characters of "BASIN=" to reach the value.
										int basinValueInd = basinInd + 6;
										String ampStr = "&amp";
										// Values in the page are separated by HTML-escaped
										// ampersands, so "&amp" marks the end of a value.
										int endAmpInd = cycloneURLStr.indexOf(ampStr, basinValueInd);
										if (endAmpInd > 0 && endAmpInd > basinValueInd) {
											basinStr = cycloneURLStr.substring(basinValueInd, endAmpInd);
										}
									}

									String stormNameMatchStr = "STORM_NAME=";
									int stormInd = cycloneURLStr.indexOf(stormNameMatchStr);
									if (stormInd > 0) {
										// Skips the 11 characters of "STORM_NAME=" to reach the
										// value.
										int stormValueInd = stormInd + 11;
										String ampStr = "&amp";
										int endAmpInd = cycloneURLStr.indexOf(ampStr, stormValueInd);
										if (endAmpInd > 0 && endAmpInd > stormValueInd) {
											String stormName = cycloneURLStr.substring(stormValueInd, endAmpInd);
											// A storm needs a name longer than 2 characters that
											// is not "null", and a basin value, before a layer is
											// built.
											if (!stormName.equals("null") && stormName.length() > 2
													&& basinStr != null) {
												String stormNum = stormName.substring(0, 2);
												// Only the first two letters of the basin,
												// lowercased, are used; for example, "WPAC" gives
												// "wp".
												String basinID = (basinStr.length() > 2) ? basinStr.substring(0, 2).toLowerCase() : basinStr.toLowerCase();
												if (basinID.equals("ep") || basinID.equals("wp") || basinID.equals("cp") || basinID.equals("sh")) {
													// For example, basin "wp", name "05.ALPHA" and year
													// "19" give the file name wp0519.kmz.
													String kmzURLStr = "http://www.metoc.navy.mil/jtwc/products/" + basinID + stormNum + yearStr + ".kmz";
													String lowerStormName = stormName;
													// The display name is the part after the first dot,
													// so "05.ALPHA" becomes "ALPHA". A name such as
													// "90.INVEST" is kept whole.
													int dotInd = stormName.indexOf(".");
													if (dotInd > 0) {
														lowerStormName = stormName.substring(dotInd + 1);
														if (lowerStormName.toLowerCase().equals("invest")) {
															lowerStormName = stormName;
														}
													}
													LayerData layerData = new LayerData(lowerStormName, stormName, kmzURLStr, basinStr);
													kmlParseFragment.layerList.add(layerData);
												}
											}
										}
									}
								}
								// Moves the search start past the current match so indexOf finds
								// the next link rather than this one again.
								startInd = matchInd + 8;
								matchInd = outsideHTML.indexOf(matchStr, startInd);
							}
							loadedData = true;
							kmlParseFragment.notifyHost(app);
						} catch (Exception ignore) {
							loadedData = true;
							kmlParseFragment.notifyHost(app);
						}
					}
				}
			});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here so notifyHost does not call a host that has detached.
		mCallback = null;
	}

	// Tells the host on the main thread, where mCallback is set and cleared, if one is attached then.
	private void notifyHost(EarthPlusApp app) {
		app.mainThreadHandler.post(() -> {
			if (mCallback != null) mCallback.onTaskCompleted();
		});
	}

	/**
	 * Implemented by the host activity to learn that layerList is ready.
	 */
	interface ParserCallback {
		void onTaskCompleted();
	}

}
