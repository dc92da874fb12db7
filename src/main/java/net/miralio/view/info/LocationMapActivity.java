/*
 * Shows a map screen for picking or viewing a location and for planning routes to it with the
 * Baidu map SDK. onCreate reads the "what" extra and builds the views. initMap then centres the
 * map on a starting point: the app-wide cached position when "what" is 0, a geocoded "address"
 * extra when it is 10, and otherwise a "lon,lat" string from the "loca" extra. Each time the map
 * stops moving, its centre becomes the current point, the pin spins, and a reverse geocode through
 * MySearchListener updates address. Route menu items search from pt to that centre, and the
 * title-bar confirm button returns the point, address and zoom as the activity result.
 */
package net.miralio.view.info;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKLine;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.text.DecimalFormat;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.anim.RotateAnimation;

/**
 * Acts as the click listener for its own buttons and as the listener for the pin's rotation
 * animation.
 */
public class LocationMapActivity extends BaseActivity implements
		View.OnClickListener, RotateAnimation.InterpolatedTimeListener {

	private static final String TAG = "LocationMapActivity";

	public MApplication mApp;
	private boolean isGetMy;
	private TextView juliTextView;
	private MapView mMapView = null;
	private BMapManager mBMapManager = null;
	private MapController controller;
	private MylocationL mLocationOverlay;
	/**
	 * Latitude and longitude, in degrees, of the current point. They are updated by map moves, by
	 * location fixes and by parsing "loca", and they are what the confirm button returns.
	 */
	private double weidu;
	private double jingdu;
	private double tweidu;
	private double tjingdu;
	/**
	 * Map centre after the last move, or the point built in refeshView; every route search uses it
	 * as its end node.
	 */
	private GeoPoint mGeoPoint;
	/**
	 * Replaced by every reverse-geocode result; also serves as the forward-geocode query in mode
	 * 10.
	 */
	private String address = "";
	/**
	 * Start node for route searches; set in initMap, loadLocation or a location fix.
	 */
	private GeoPoint pt;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private Handler handler = new Handler();
	boolean m_bKeyRight = true;
	private LinearLayout btn3;
	private LinearLayout btn4;
	private LinearLayout btn5;
	private LinearLayout btn6;
	private LinearLayout btn7;
	private LinearLayout layout;
	private View mPopView;
	private View myPopView;

	/**
	 * Screen mode from the "what" extra: 0 starts at the cached own position, 10 geocodes the
	 * "address" extra, and any other value parses "loca".
	 */
	private int whatDo;

	private ImageView mMapPin;
	private TextView mMapAdress;
	private TextView mHisMapAddress;
	private MKSearch mkSearch;

	// 标题
	private ImageButton mHeadLeft_Btn; // 左图标
	private ImageButton mHeadRight_Btn; // 右图标
	private TextView mHeadTitle_tv; // 标题文字

	/**
	 * City passed to route searches; set by a location fix or by the first POI of a
	 * reverse-geocode result.
	 */
	private String city;
	private String endcity;

	private MyLocationListenner listener = new MyLocationListenner();
	// 定位客户端
	private LocationClient mClient = null;
	private boolean isStartRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBMapManager = new BMapManager(getApplication());
		mBMapManager.init("YOUR_BAIDU_MAP_KEY", null);
		setContentView(R.layout.info_location_map_layout);
		// Must be read before initView, which hides the confirm button based on this mode.
		whatDo = getIntent().getIntExtra("what", 0);
		initView();
		initMap();
	}

	private void initMap() {
		try {
			// mApp is assigned in initView, which runs first, so this fallback manager uses the
			// application object.
			if (mBMapManager == null) {
				mBMapManager = new BMapManager(mApp);
				mBMapManager.init("YOUR_BAIDU_MAP_KEY", null);
			}
			mMapView.setBuiltInZoomControls(true);
			// 创建controller,管理地图
			controller = mMapView.getController();
			// 创建地图中心点
			pt = new GeoPoint((int) (weidu * 1E6), (int) (jingdu * 1E6));
			controller.setCenter(pt);
			controller.setZoom(18);

			mkSearch = new MKSearch();
			// Every asynchronous geocode and route result from this search object arrives in
			// MySearchListener.
			mkSearch.init(mBMapManager, new MySearchListener());
			mMapView.regMapViewListener(mBMapManager,
					new MKMapViewListener() {

						@Override
						public void onMapAnimationFinish() {

						}

						@Override
						public void onGetCurrentMap(Bitmap b) {

						}

						@Override
						public void onClickMapPoi(MapPoi arg0) {

						}

						@Override
						public void onMapLoadFinish() {

						}

						@Override
						public void onMapMoveFinish() {
							// Converts back from microdegrees: 39915000 / 1E6 gives 39.915.
							mGeoPoint = mMapView.getMapCenter();
							weidu = mGeoPoint.getLatitudeE6() / 1E6;
							jingdu = mGeoPoint.getLongitudeE6() / 1E6;
							Ulog.i(TAG, "onMapMoveFinish");
							// Posting defers the spin until after this callback returns; the pivot
							// is the pin's centre, so a 40x60 pin rotates about (20, 30).
							handler.post(new Runnable() {
								@Override
								public void run() {
									float centerX = mMapPin.getWidth() / 2.0F;
									float centerY = mMapPin.getHeight() / 2.0F;
									RotateAnimation rotateAnim = new RotateAnimation(
											centerX, centerY, false);
									if (rotateAnim != null) {
										rotateAnim
												.setInterpolatedTimeListener(LocationMapActivity.this);
										rotateAnim.setFillAfter(true);
										mMapPin.startAnimation(rotateAnim);
									}
								}
							});

							// The answer arrives in onGetAddrResult, which replaces address with
							// the name of the new centre.
							mkSearch.reverseGeocode(mGeoPoint);
						}
					});

			// 创建定位图层
			mLocationOverlay = new MylocationL();
			mMapView.getOverlays().add(mLocationOverlay);
			mBMapManager.start();

			if (whatDo == 0) {
				controller.setZoom(18);
				loadLocation();
			} else {
				try {
					address = getIntent().getStringExtra("address");

					controller.setZoom(17);
					// Forward geocode: onGetAddrResult animates to the found point, and weidu and
					// jingdu follow once the move finishes.
					if (whatDo == 10) {
						mkSearch.geocode(address, address);
					} else {
						// Expected as "longitude,latitude": "116.40,39.91" gives jingdu 116.40 and
						// weidu 39.91. A missing or malformed extra throws, the inner catch
						// swallows it, and the map stays at its initial centre.
						String loca = getIntent().getStringExtra("loca");
						String[] stra = loca.split(",");
						jingdu = Double.parseDouble(stra[0]);
						weidu = Double.parseDouble(stra[1]);
						refeshView();
					}

				} catch (Exception e) {
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁搜索和地图
		mkSearch.destory();
		mMapView.destroy();
		if (mBMapManager != null) {
			mBMapManager.destroy();
			// Set to null so that a later onPause or onResume skips the manager.
			mBMapManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// onPause stops the manager and onResume starts it again.
		mMapView.onPause();
		if (mBMapManager != null) {
			mBMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		if (mBMapManager != null) {
			mBMapManager.start();
		}
		super.onResume();
	}

	private void initView() {
		mApp = (MApplication) this.getApplication();
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapPin = (ImageView) findViewById(R.id.info_map_pin);
		mMapAdress = (TextView) findViewById(R.id.info_map_address_name);
		btn3 = (LinearLayout) findViewById(R.id.btn3);
		btn4 = (LinearLayout) findViewById(R.id.btn4);
		btn5 = (LinearLayout) findViewById(R.id.btn5);
		btn6 = (LinearLayout) findViewById(R.id.btn6);
		btn7 = (LinearLayout) findViewById(R.id.btn7);

		mHeadLeft_Btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRight_Btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadTitle_tv = (TextView) findViewById(R.id.common_title_text);
		if (whatDo != 0) {
			// Only mode 0 offers the confirm button, so only that mode can return a picked
			// location.
			mHeadRight_Btn.setVisibility(View.INVISIBLE);
		}
		mHeadRight_Btn.setBackgroundResource(R.drawable.common_title_ok);

		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);

		mHeadLeft_Btn.setOnClickListener(this);
		mHeadRight_Btn.setOnClickListener(this);

		mHeadTitle_tv.setText("地图");

	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeft_Btn) {
			finish();

		} else if (v == mHeadRight_Btn) {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putDouble("weidu", weidu);
			bundle.putDouble("jingdu", jingdu);
			bundle.putString("address", address);
			// Zoom is returned as a float, while the zoom buttons work on whole levels.
			bundle.putFloat("zoom", mMapView.getZoomLevel());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();

		} else if (v == btn3) {
		} else if (v == btn4) {
			// Zoom out, truncating first: at level 5.6 the new level is 4. At level 4 or below
			// nothing changes, so level 4 is the floor.
			int zoom = (int) mMapView.getZoomLevel();
			if (zoom > 4)
				controller.setZoom(zoom - 1);
			mMapView.requestLayout();
		} else if (v == btn5) {
			// Zoom in by one whole level, up to the map's maximum.
			int zoom = (int) mMapView.getZoomLevel();
			if (zoom < mMapView.getMaxZoomLevel())
				controller.setZoom(zoom + 1);
			mMapView.requestLayout();
		} else if (v == btn6) {
			// btn6 opens the route menu (type 0) and btn7 the layer menu (type 1).
			showMenuWindow(btn6, 0);
		} else if (v == btn7) {
			showMenuWindow(btn7, 1);
		}
	}

	/**
	 * The popup shown most recently; BackClick dismisses it after any item is handled.
	 */
	PopupWindow pop;

	private void showMenuWindow(View v, int type) {
		// The popup is 1.5 times the anchor's width, and it is shifted by the anchor's left edge
		// minus half that width. For an anchor 100 wide at left 200, the popup is 150 wide and
		// shifted 125.
		int width = v.getWidth() * 3 / 2;
		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
				R.layout.location_map_show_menu, null);
		// A focusable popup with a background set is dismissed by the platform when the user
		// touches outside it.
		pop = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable(mApp.resources));
		pop.showAsDropDown(v, v.getLeft() - (width / 2), 0);

		LinearLayout item1 = (LinearLayout) view
				.findViewById(R.id.info_chat_item_menu1);

		LinearLayout item2 = (LinearLayout) view
				.findViewById(R.id.info_chat_item_menu2);
		LinearLayout item3 = (LinearLayout) view
				.findViewById(R.id.info_chat_item_menu3);

		// Type 0 gives transit, driving and walking items with codes 1 to 3; type 1 gives traffic
		// and satellite with codes 4 and 5 and hides the third item.
		if (type == 0) {
			((TextView) item1.getChildAt(0)).setText("公交路线");
			((TextView) item2.getChildAt(1)).setText("驾车路线");
			((TextView) item3.getChildAt(1)).setText("步行路线");
			item1.setOnClickListener(new BackClick(1));
			item2.setOnClickListener(new BackClick(2));
			item3.setOnClickListener(new BackClick(3));
		} else {
			((TextView) item1.getChildAt(0)).setText("交通状况");
			((TextView) item2.getChildAt(1)).setText("卫星云图");
			item3.setVisibility(View.GONE);
			item1.setOnClickListener(new BackClick(4));
			item2.setOnClickListener(new BackClick(5));
		}

	}

	/**
	 * Maps a menu item to an action by its code, from 1 to 5 as assigned in showMenuWindow.
	 */
	private class BackClick implements View.OnClickListener {

		int index;

		public BackClick(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			switch (index) {
			case 1:
				Ulog.i(TAG, "transitSearch:" + city);
				// 公交车路线
				MKPlanNode start1 = new MKPlanNode();
				MKPlanNode end1 = new MKPlanNode();
				// Each route runs from pt, the start position, to mGeoPoint, the current map
				// centre.
				start1.pt = pt;
				end1.pt = mGeoPoint;
				// Drops the empty placeholder overlay before the transit result dialog can replace
				// the overlays.
				mMapView.getOverlays().remove(mLocationOverlay);
				mkSearch.setTransitPolicy(4);
				// The plans arrive in onGetTransitRouteResult, which opens showDialog.
				mkSearch.transitSearch(city, start1, end1);
				break;
			case 2:
				Ulog.i(TAG, "drivingSearch:" + city);
				// 驾车路线
				MKPlanNode start = new MKPlanNode();
				MKPlanNode end = new MKPlanNode();
				start.pt = pt;
				end.pt = mGeoPoint;
				// The result is drawn by onGetDrivingRouteResult.
				mkSearch.drivingSearch(city, start, endcity, end);
				break;
			case 3:
				// 步行路线
				MKPlanNode start3 = new MKPlanNode();
				MKPlanNode end3 = new MKPlanNode();
				start3.pt = pt;
				end3.pt = mGeoPoint;
				// The result is drawn by onGetWalkingRouteResult.
				mkSearch.walkingSearch(city, start3, endcity, end3);
				break;
			case 4:
				// 交通状况
				mMapView.setTraffic(mMapView.isTraffic() ? false : true);
				mMapView.requestLayout();
				break;
			case 5:
				// 卫星云图
				mMapView.setSatellite(mMapView.isSatellite() ? false : true);
				mMapView.requestLayout();
				break;
			default:
				break;
			}
			if (pop != null)
				pop.dismiss();
		}

	}

	/**
	 * Opens a dialog, sized to the screen below the title bar, that lists every transit plan as an
	 * expandable group with its lines as children.
	 */
	private void showDialog(final MKTransitRouteResult result) {

		LinearLayout view = (LinearLayout) getLayoutInflater().inflate(
				R.layout.location_map_show_dialog, null);
		ImageButton returnBtn = (ImageButton) view
				.findViewById(R.id.more_look_photo_main_return_btn);
		((TextView) view.findViewById(R.id.title)).setText("公交路线");
		ExpandableListView listView = (ExpandableListView) view
				.findViewById(R.id.map_dialog_listview);
		TextView title = (TextView) view.findViewById(R.id.map_dialog_title);
		TextView desc = (TextView) view.findViewById(R.id.map_dialog_desc);
		// Reads "N plans in total".
		desc.setText("共" + result.getNumPlan() + "条方案");

		final Dialog pw = new Dialog(this, R.style.BaseDialog);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pw.isShowing()) {
					pw.dismiss();
				}
			}
		});

		// Height is the screen height minus the title height kept in MApplication.
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
				mApp.screenW, mApp.screenH - mApp.titleHeight);
		pw.addContentView(view, layout);
		pw.show();
		pw.setCancelable(true);

		listView.setAdapter(new ListAdapter(result));
		title.setText("我的位置" + "  - " + address);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Tapping any line draws the whole plan of its group, replacing every overlay, and
				// then closes the dialog.
				TransitOverlay transitOverlay = new TransitOverlay(
						LocationMapActivity.this, mMapView);
				transitOverlay.setData(result.getPlan(groupPosition));

				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(transitOverlay);
				mMapView.invalidate();
				mMapView.requestLayout();
				pw.dismiss();
				return false;
			}
		});

	}

	/**
	 * Groups are the plans of one transit result, and children are the lines of each plan. Rows
	 * read the plan directly, which is why getChild returns null.
	 */
	private class ListAdapter extends BaseExpandableListAdapter {

		private MKTransitRouteResult result;

		public ListAdapter(MKTransitRouteResult result) {
			this.result = result;
		}

		@Override
		public int getGroupCount() {
			return result.getNumPlan();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			MKTransitRoutePlan plan = result.getPlan(groupPosition);
			return plan.getNumLines();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return result.getPlan(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// The view holder is created once per inflated row and reused through the view's tag.
			Vh vh = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.location_map_dialog_group_item, null, false);
				vh = new Vh();
				vh.text1 = (TextView) convertView.findViewById(R.id.list_text1);
				vh.text3 = (TextView) convertView.findViewById(R.id.list_text3);
				vh.text4 = (TextView) convertView.findViewById(R.id.list_text4);
				vh.gImg = (ImageView) convertView.findViewById(R.id.list_btn1);
				convertView.setTag(vh);
			} else {
				vh = (Vh) convertView.getTag();
			}
			// The arrow icon tracks whether the group is expanded.
			if (isExpanded) {
				vh.gImg.setBackgroundResource(R.drawable.moreout_up);
			} else {
				vh.gImg.setBackgroundResource(R.drawable.morein_up);
			}

			MKTransitRoutePlan plan = (MKTransitRoutePlan) getGroup(groupPosition);
			int numLines = plan.getNumLines();
			int pass = 0;
			String title = "";
			// Several lines are joined with "-" and their via-stop counts are summed: lines "A" (5
			// stops) and "B" (3 stops) give "A-B" and 8.
			if (numLines > 1) {
				for (int i = 0; i < numLines; i++) {
					MKLine line = plan.getLine(i);
					title += line.getTitle();
					if (i != numLines - 1)
						title += "-";
					pass += line.getNumViaStops();
				}
				vh.text1.append(title);
			} else {
				MKLine line = plan.getLine(0);
				title = line.getTitle();
				pass = line.getNumViaStops();
			}

			vh.text1.setText(title);
			vh.text1.setTextColor(Color.GRAY);

			// Reads "N stops in total".
			vh.text3.setText("共 " + pass + " 站   ");

			((ViewGroup) vh.text1.getParent()).setPadding(0, 0, 0, 0);

			long distance = plan.getDistance();
			DecimalFormat fnum = new DecimalFormat("##0.0");
			String KMString = "";
			// Distance is in metres: 850 shows as "850米", 1000 as "1千米" and 12500 as "12.5千米"
			// through the one-decimal format.
			if (distance < 1000) {
				KMString = distance + "米";

			} else if (distance == 1000) {
				KMString = "1千米";
			} else {
				float dd = (float) distance / 1000;
				KMString = fnum.format(dd) + "千米";
			}
			vh.text4.setText(KMString);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			VHC vh = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.locatiton_map_dialog_child_item, null, false);
				vh = new VHC();
				vh.text = (TextView) convertView.findViewById(R.id.tv_item);
				vh.text.setTextSize(16);
				vh.text.setTextColor(Color.GRAY);
				vh.text.setPadding(0, 0, 0, 0);
				convertView.setTag(vh);
			} else {
				vh = (VHC) convertView.getTag();
			}

			MKTransitRoutePlan plan = (MKTransitRoutePlan) getGroup(groupPosition);
			try {
				MKLine line = plan.getLine(childPosition);
				// Cuts the line title at its first "(", so "X(A-B)" shows as "X". A title with no
				// parenthesis is used whole.
				int paren = line.getTitle().indexOf("(");

				// Reads as "from <board stop> take <line> to <alight stop>, get off, N stops in
				// total".
				String per = "从 " + line.getGetOnStop().name + " 坐 "
						+ (paren >= 0 ? line.getTitle().substring(0, paren) : line.getTitle())
						+ " 到 " + line.getGetOffStop().name + " 下车         " + "共("
						+ line.getNumViaStops() + ")站";
				vh.text.setText(per);
			} catch (Exception e) {
				// On failure the error is logged and the row keeps whatever text it already had.
				Ulog.showError(e);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private final class Vh {
			private TextView text1;
			private TextView text3;
			private TextView text4;
			private ImageView gImg;
		}

		private final class VHC {
			private TextView text;
		}

	}

	/**
	 * Called by RotateAnimation during the pin spin; no per-frame work is done.
	 */
	@Override
	public void interpolatedTime(float interpolatedTime) {

	}

	// 初始化位置，经纬度
	private void loadLocation() {
		// Takes the position and address cached in MApplication, then refreshes the address
		// through a reverse geocode.
		weidu = mApp.lat;
		jingdu = mApp.lon;
		address = mApp.addrStr;
		pt = new GeoPoint((int) (weidu * 1E6), (int) (jingdu * 1E6));
		mkSearch.reverseGeocode(pt);
		controller.animateTo(pt);
	}

	private void refeshView() {
		// Rebuilds the current point from weidu and jingdu, which come from "loca" in the only
		// shown call.
		mGeoPoint = new GeoPoint((int) (weidu * 1E6), (int) (jingdu * 1E6));
		mkSearch.reverseGeocode(mGeoPoint);
		controller.animateTo(mGeoPoint);
		if (address == null || address.equals("")) {
			mkSearch.reverseGeocode(mGeoPoint);
		}
	}

	/**
	 * An empty overlay added to the map at start-up.
	 */
	class MylocationL extends Overlay {

	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Handles one fix: after the first non-null location the listener unregisters itself.
			// A null location only logs the current values.
			if (location != null) {
				weidu = location.getLatitude();
				jingdu = location.getLongitude();
				address = location.getAddrStr();
				city = location.getCity();
				pt = new GeoPoint((int) (weidu * 1E6), (int) (jingdu * 1E6));
				mkSearch.reverseGeocode(pt);
				controller.animateTo(pt);
				mClient.unRegisterLocationListener(listener); // unregister
			}
			Ulog.i(TAG, "MyLocationListenner:" + weidu + "," + jingdu + ","
					+ address + "," + city);
		}

		@Override
		public void onReceivePoi(BDLocation arg0) {

		}
	}

	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(final MKAddrInfo result, int iError) {
			Ulog.i(TAG, "onGetAddrResult");
			// Only the first POI is used, because of the break; it supplies the address text and
			// city.
			if (result != null) {
				StringBuffer sb = new StringBuffer();
				if (result.poiList != null) {
					for (MKPoiInfo poiInfo : result.poiList) {
						sb.append(poiInfo.address + "" + poiInfo.name);
						city = poiInfo.city;
						break;
					}
				}

				// Both forward and reverse results move the map to the result point.
				mMapView.getController().animateTo(result.geoPt);
				String strInfo = "";
				if (result.type == MKAddrInfo.MK_GEOCODE) {
					strInfo = String.format("纬度：%f 经度：%f",
							result.geoPt.getLatitudeE6() / 1e6,
							result.geoPt.getLongitudeE6() / 1e6);
				}
				Ulog.i(TAG, "onGetAddrResult" + result.strAddr);
				// Only reverse-geocode results overwrite address; a forward geocode keeps the
				// query text.
				if (result.type == MKAddrInfo.MK_REVERSEGEOCODE) {
					address = result.strAddr;
					Ulog.i(TAG, "address:" + address);
				}
			}
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {

		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
			Ulog.i(TAG, "onGetTransitRouteResult");
			// A null result opens no dialog; otherwise the plans are listed for the user to choose
			// from.
			if (result != null) {
				showDialog(result);
			}
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			Ulog.i(TAG, "onGetDrivingRouteResult" + res);
			if (res != null) {
				Ulog.i(TAG, "onGetDrivingRouteResult1");
				// Draws the first route of the first plan on top of the overlays already on the
				// map.
				RouteOverlay routeOverlay = new RouteOverlay(
						LocationMapActivity.this, mMapView);
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				mMapView.getOverlays().add(routeOverlay);
				mMapView.refresh();
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {

		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
			if (result != null) {
				// Unlike driving, a walking route replaces every overlay, showing the first route
				// of the first plan.
				RouteOverlay transitOverlay = new RouteOverlay(
						LocationMapActivity.this, mMapView);
				transitOverlay.setData(result.getPlan(0).getRoute(0));

				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(transitOverlay);
				mMapView.invalidate();
				mMapView.requestLayout();
			}
		}

	}

}
