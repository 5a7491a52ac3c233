/*
 * Runs the app's main screen: a ViewPager of dashboard pages with an expandable popup pane, a
 * navigation drawer that swaps fragments into a holder over the pager, and the Bluetooth
 * connection with its timed loading dialog. onCreate starts the locator service, binds views, and
 * wires pager, drawer and buttons. For a logged-in account it then either opens the event screen
 * or connects to BluetoothMainService; the reload button, onResume and onActivityResult repeat
 * that connection. Messages travel over EventBus: this class posts START_LOCATOR, END_BT_LINK and
 * others, and onEvent handles CHANGE_NAME, OPEN_MENU and GLOBAL_REFRESH_COMPLETE. The handlers
 * share mCurrentFragmentInfo, mCurrentPopupFragment, mIsPopup, drawerPosition, pagerPosition and
 * backMode.
 */
package com.lanralio.freebee;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.bluetooth.BluetoothLocatorService;
import com.lanralio.freebee.bluetooth.BluetoothMainService;
import com.lanralio.freebee.bluetooth.IBluetoothSession;
import com.lanralio.freebee.controllers.DrawerMenuAdapter;
import com.lanralio.freebee.dao.Account;
import com.lanralio.freebee.dao.AccountDao;
import com.lanralio.freebee.fragments.AboutUsFragment;
import com.lanralio.freebee.fragments.ActivityFragment;
import com.lanralio.freebee.fragments.AppTourFragment;
import com.lanralio.freebee.fragments.EventStartFragment;
import com.lanralio.freebee.fragments.IFragmentInfoProvider;
import com.lanralio.freebee.fragments.IFragmentInteraction;
import com.lanralio.freebee.fragments.LocatorFragment;
import com.lanralio.freebee.fragments.ProfileFragment;
import com.lanralio.freebee.fragments.RunReminderFragment;
import com.lanralio.freebee.fragments.SettingsFragment;
import com.lanralio.freebee.fragments.UnitFragment;
import com.lanralio.freebee.fragments.VersionFragment;
import com.lanralio.freebee.fragments.WalkGoalFragment;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements IFragmentInteraction {

    /**
     * Scales dp by densityDpi / 160; for example, 40 dp on a 480 dpi screen gives 40 * 3 = 120 px.
     * Callers truncate the result to int for margins.
     */
    public static float convertDpToPixel(float dp, Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    protected void onPause(){
        // Every pause posts END_BT_LINK, so the Bluetooth link is dropped whenever the activity
        // leaves the foreground; onResume reconnects only under its own conditions.
        super.onPause();
        Message msg = Message.obtain();
        msg.what = Common.EventMsgId.MainThread.END_BT_LINK;
        EventBus.getDefault().post(msg);

    }
    /**
     * Runs on the Timer's background thread 30 s (or 10 s from onResume) after scheduling. It
     * dismisses whatever dialog the field holds when it fires; scheduling cancels the last timer,
     * so that is the dialog shown with it.
     */
    public class DismissDialogTask extends TimerTask{

        @Override
        public void run(){
            progressDialog.dismiss();
        }

    }

    private static final String TAG = MainActivity.class.getName();

    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQ_BT_ENABLE = 1;

    /**
     * Address remembered for the current account; BT_NEW_DEVICE selects a scanned device only when
     * its address equals this. When it is null, no device is chosen automatically.
     */
    private String mHistoryDeviceAddress;

    /**
     * These fields are filled by ButterKnife.inject in onCreate, which assigns them directly, and
     * they are used only after that call.
     */
    @InjectView(R.id.drawer_main)
    DrawerLayout mDrawer;
    @InjectView(R.id.toolbar_main)
    Toolbar mToolbarMain;
    @InjectView(R.id.toolbar_title)
    TextView mToolbarTitle;
    @InjectView(R.id.img_top_square)
    ImageView mImgTopBarSquare;
    @InjectView(R.id.img_top_bar_collapse)
    ImageView mImgTopBarCollapse;
    @InjectView(R.id.but_top_bar_collapse)
    View mButTopBarCollapse;
    @InjectView(R.id.pager_main)
    ViewPager mPagerMain;
    @InjectView(R.id.but_expand)
    Button mButExpand;
    @InjectView(R.id.indicator_pager)
    CirclePageIndicator mIndicatorPager;
    @InjectView(R.id.layout_main_fragment_holder)
    ViewGroup mFragmentHolder;
    @InjectView(R.id.but_arrow_up)
    ImageView mImgArrowUp;
    @InjectView(R.id.layout_main_drawer)
    View mDrawerLayoutRoot;
    @InjectView(R.id.text_drawer_account_name)
    TextView mTextDrawerAccountName;
    @InjectView(R.id.text_drawer_account_email)
    TextView mTextDrawerAccountEmail;
    @InjectView(R.id.img_drawer_product_img)
    ImageView mImgDrawerProduct;
    @InjectView(R.id.text_drawer_product_name)
    TextView mTextDrawerProduct;
    @InjectView(R.id.buttonShare)
    ImageButton mImageBtnShare;
    @InjectView(R.id.buttonShareSmall)
    ImageButton mImageBtnShareSmall;
    @InjectView(R.id.buttonBack)
    ImageButton mImageBtnBack;
    @InjectView(R.id.buttonReload)
    ImageButton mImageBtnReload;
    @InjectView(R.id.buttonReloadSmall)
    ImageButton mImageBtnReloadSmall;
    @InjectView(R.id.buttonBackBig)
    ImageButton mImageBtnBackBig;

    /**
     * Holds at most one loading dialog: each place that shows a new one dismisses the previous
     * first, and GLOBAL_REFRESH_COMPLETE, the timer and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    /** The loading dialog's timer; a new one cancels the last, and onDestroy cancels it. */
    private Timer mTimer;

    /** Set when the user declines the enable-Bluetooth request; the onResume that follows does not ask again. */
    private boolean mBTEnableDeclined;

    /**
     * Not injected; onCreate finds it inside mDrawerLayoutRoot.
     */
    ListView mDrawerList;


    /**
     * Info map of the page last picked in the pager, or of page 0 when the main board is chosen
     * again. Values are read by key and cast to Integer resource ids, except the popup fragment.
     */
    private HashMap<Integer, Object> mCurrentFragmentInfo;

    private FragmentManager mFragmentManager = null;
    /**
     * True only between expandButOnClick and the next collapse or switchFragment;
     * collapseButOnClick does nothing while it is false.
     */
    private boolean mIsPopup = false;
    /**
     * Popup of the current pager page, taken from the info map; when it is null, expand does
     * nothing and the collapse animation's end handler skips the removal.
     */
    private Fragment mCurrentPopupFragment;

    /**
     * Both are loaded in onCreate; the collapse animation's listener does the actual fragment
     * removal once the exit animation ends.
     */
    private Animation mPopupAnimation;
    private Animation mCollapseAnimation;

    /**
     * Set when BluetoothMainService binds; onResume reconnects only once this is non-null.
     */
    private IBluetoothSession mBTStubSession;
    /**
     * Replaced with a fresh object on every reconnect from reload or onResume, after the old one
     * is unbound.
     */
    private ServiceConnection mBTServiceConnection = new BTServiceConnection();
    /**
     * Handler on the main looper, passed to BluetoothRefreshThread and used to post the bind after
     * SERVICE_START.
     */
    private Handler mHandler;
    private MainFragmentPagerAdapter mPagerAdapter;

    /**
     * Taken from the launching intent: true means the service is already running and is bound at
     * once; false means it is started first, and binding waits for its SERVICE_START message.
     */
    private boolean mServiceStarted;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Runs the locator for as long as this activity lives; onDestroy stops it.
        startService(new Intent(this, BluetoothLocatorService.class));

        // Any exception in the setup below falls into the catch, which lands the user on the event
        // screen instead of the main board.
        try {

            Message startMsg = Message.obtain();
            startMsg.what = Common.EventMsgId.MainThread.START_LOCATOR;
            EventBus.getDefault().post(startMsg);

            setContentView(R.layout.activity_main);
            ButterKnife.inject(this);


            // For a German locale the expand text shrinks to 14 and the up-arrow gets a 40 dp left
            // margin; the main-board drawer item and page selection repeat the same adjustment.
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
            {
                mButExpand.setTextSize(14);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImgArrowUp.getLayoutParams();
                params.leftMargin = (int)convertDpToPixel(40, this);
                mImgArrowUp.setLayoutParams(params);
            }

            mHandler = new Handler(getMainLooper());

            // Preferences are named after the app_name string. The remembered-address key is
            // HISTORY_DEVICE_ADDRESS followed by the current account email, with an empty suffix
            // when no email is stored.
            SharedPreferences settings = this.getSharedPreferences(getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            mHistoryDeviceAddress = settings.getString(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS + settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL, ""), null);
            mServiceStarted = getIntent().getBooleanExtra(Common.INTENT_EXTRA_SERVICE_STARTED, false);




            // Must run after ButterKnife.inject, since it uses mToolbarMain.
            configToolBar();

            mPagerAdapter = new MainFragmentPagerAdapter(this.getFragmentManager());
            mPagerMain.setAdapter(mPagerAdapter);

            // The indicator is attached after the adapter is set, and page changes are observed
            // through the indicator's listener. Clearing that listener, as the drawer does, stops
            // pages from updating the toolbar.
            mIndicatorPager.setViewPager(mPagerMain);
            OnPagerListener onPagerCallback = new OnPagerListener();
            mIndicatorPager.setOnPageChangeListener(onPagerCallback);
            // Unselected dots are opaque grey, the selected dot is opaque black, and a stroke
            // colour of 0 is fully transparent.
            mIndicatorPager.setPageColor(0xFF999999);
            mIndicatorPager.setFillColor(0xFF000000);
            mIndicatorPager.setStrokeColor(0);

            mFragmentManager = this.getFragmentManager();

            mPopupAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_info_bar_enter);
            mCollapseAnimation = AnimationUtils.loadAnimation(this,R.anim.anim_info_bar_exit);
            // The exit animation only animates; when it ends, this listener hides the holder,
            // removes the popup fragment and shows the up-arrow again.
            mCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mCurrentPopupFragment != null) {
                        mFragmentHolder.setVisibility(View.INVISIBLE);
                        FragmentTransaction ft = mFragmentManager.beginTransaction();
                        ft.remove(mCurrentPopupFragment);
                        ft.commit();
                        mImgArrowUp.setVisibility(View.VISIBLE);
                    }
                }});

            // Called by hand because no page-change event fires for the initial page; this fills
            // the title, expand button and popup fragment for page 0.
            onPagerCallback.onPageSelected(0);

            // The menu list lives inside the drawer root, not in the activity's injected views, so
            // it is found there.
            mDrawerList = mDrawerLayoutRoot.findViewById(R.id.list_drawer_menu);
            mDrawerList.setAdapter(new DrawerMenuAdapter(this));
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Every item except the shop link first resets the screen: share, reload, back
                    // and arrow are hidden, the menu icon is restored and pager updates are cut
                    // off. The shop link leaves the screen as it is.
                    if(position != DrawerMenuAdapter.PositionId.SHOP_FREEBEE)
                    {
                        mImageBtnShare.setVisibility(View.INVISIBLE);
                        mImageBtnShareSmall.setVisibility(View.INVISIBLE);
                        mIndicatorPager.setOnPageChangeListener(null);
                        mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
                        mToolbarMain.setVisibility(Toolbar.VISIBLE);
                        mImgTopBarSquare.setVisibility(View.GONE);
                        mImageBtnReload.setVisibility(View.GONE);
                        mImageBtnReloadSmall.setVisibility(View.GONE);
                        mImageBtnBack.setVisibility(View.GONE);
                        mImgArrowUp.setVisibility(View.GONE);
                    }

                    SharedPreferences settings = MainActivity
                            .this.getSharedPreferences(getString(R.string.app_name),
                            Context.MODE_PRIVATE);
                    // The CAMERAING flag is cleared on every drawer selection; onCreate reads it
                    // to decide whether to open the event screen directly.
                    settings.edit().putBoolean("CAMERAING", false).commit();

                    switch (position) {
                        // Returning to the main board reloads page 0's info from the adapter,
                        // closes any open popup and resets the pager. It then hides the fragment
                        // holder so the pager shows again, and posts GLOBAL_REFRESH_GOAL.
                        case DrawerMenuAdapter.PositionId.MAIN_BOARD:
                            drawerPosition = position;
                            mImgArrowUp.setVisibility(View.VISIBLE);
                            mImageBtnReload.setVisibility(View.VISIBLE);
                            mImageBtnReloadSmall.setVisibility(View.VISIBLE);
                            mImgTopBarSquare.setVisibility(View.VISIBLE);

                            IFragmentInfoProvider provider0 = (IFragmentInfoProvider)mPagerAdapter.getItem(0);
                            mCurrentFragmentInfo = provider0.onAttachGetInfo();
                            int title0 = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_TITLE_TEXT);
                            mToolbarTitle.setText(title0);

                            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
                            {
                                mButExpand.setTextSize(14);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImgArrowUp.getLayoutParams();
                                params.leftMargin = (int)convertDpToPixel(40, MainActivity.this);
                                mImgArrowUp.setLayoutParams(params);
                            }

                            int expandButtonText0 = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT);
                            mButExpand.setText(expandButtonText0);

                            int barColor0 = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR);
                            mButExpand.setBackgroundResource(barColor0);

                            mCurrentPopupFragment = (Fragment)mCurrentFragmentInfo.get(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT);
                            pagerPosition = 0;
                            mButExpand.setTextColor(Color.WHITE);
                            mImgArrowUp.setImageResource(R.drawable.timebar_arrow_up);
                            // Acts only if a popup was open; it uses page 0's info, loaded just
                            // above, to restore the title and toolbar.
                            collapseButOnClick();

                            // The page listener was cleared above, so this page change updates
                            // nothing. The title and expand text are then set by hand, and a new
                            // listener is attached only afterwards.
                            mIndicatorPager.setCurrentItem(0);

                            mToolbarTitle.setText(R.string.walk);
                            mButExpand.setText(R.string.time_bar_step);
                            mIndicatorPager.setOnPageChangeListener(new OnPagerListener());

                            mFragmentHolder.setVisibility(View.INVISIBLE);
                            mDrawer.closeDrawer(mDrawerLayoutRoot);
                            Message msg0 = Message.obtain();
                            msg0.what = Common.EventMsgId.MainThread.GLOBAL_REFRESH_GOAL;
                            EventBus.getDefault().post(msg0);

                            break;

                        // The remaining menu items each place their fragment into the holder over
                        // the pager through switchFragment and record drawerPosition.
                        case DrawerMenuAdapter.PositionId.ACTIVITY_GOAL:
                            drawerPosition = position;
                            switchFragment(ActivityFragment.newInstance());
                            break;

                        case DrawerMenuAdapter.PositionId.EVENT:
                            drawerPosition = position;
                            mImageBtnShare.setVisibility(View.VISIBLE);
                            mImageBtnShareSmall.setVisibility(View.VISIBLE);
                            switchFragment(EventStartFragment.newInstance());
                            break;

                        case DrawerMenuAdapter.PositionId.SETTING:
                            drawerPosition = position;
                            switchFragment(SettingsFragment.newInstance());
                            break;

                        case DrawerMenuAdapter.PositionId.LOCATOR:
                            drawerPosition = position;
                            switchFragment(LocatorFragment.newInstance());
                            break;

                        // The app tour hides the whole toolbar; only a later drawer selection,
                        // which sets it visible, brings it back.
                        case DrawerMenuAdapter.PositionId.APP_TOUR:
                            drawerPosition = position;
                            mToolbarMain.setVisibility(Toolbar.GONE);
                            switchFragment(AppTourFragment.newInstance());
                            break;

                        case DrawerMenuAdapter.PositionId.ABOUT_US:
                            drawerPosition = position;
                            switchFragment(AboutUsFragment.newInstance());
                            break;

                        // Opens the shop page in an external viewer through ACTION_VIEW;
                        // drawerPosition is not changed.
                        case DrawerMenuAdapter.PositionId.SHOP_FREEBEE:
                            Uri uri = Uri.parse("http://www.product-site.example");
                            Intent it = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(it);
                            break;
                    }

                }
            });

            mImageBtnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Sharing is passed on over EventBus only while the event screen is the last
                    // drawer choice; otherwise the click does nothing.
                    if(drawerPosition == DrawerMenuAdapter.PositionId.EVENT)
                    {
                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.EVENT_SHARE;
                        EventBus.getDefault().post(msg);
                    }

                }
            });

            mImageBtnBackBig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null navigation icon marks a sub-screen opened by goToSetting or
                    // goToActivityGoal. backMode then picks the list to return to: 0 for settings,
                    // 1 for activity goal.
                    if(mToolbarMain.getNavigationIcon() == null)
                    {
                        mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
                        mToolbarMain.setVisibility(Toolbar.VISIBLE);
                        mImageBtnBack.setVisibility(View.INVISIBLE);
                        mImageBtnBackBig.setVisibility(View.INVISIBLE);
                        if(backMode == 0)
                        {
                            switchFragment(SettingsFragment.newInstance());
                        }else if(backMode == 1)
                        {
                            switchFragment(ActivityFragment.newInstance());
                        }
                    }

                }
            });


            /* account initial */
            if(Common.CurrentAccount != null && isCreated == false)
            {
                // Reached only with a logged-in account on first setup; otherwise the else branch
                // returns, which also skips EventBus registration and the reload listener set
                // after the try.
                mTextDrawerAccountName.setText(Common.CurrentAccount.getName());
                mTextDrawerAccountEmail.setText(Common.CurrentAccount.getEmail());

                // POLLUX and META share one image and label, and GAMMA has its own; any other
                // product type leaves the drawer's defaults in place.
                String productType = Common.CurrentAccount.getProductType();
                if (productType.equals(Common.Products.POLLUX) || productType.equals(Common.Products.META)) {
                    mImgDrawerProduct.setImageResource(R.drawable.meta_png);

                    mTextDrawerProduct.setText(R.string.product_pollux);
                }else if(productType.equals(Common.Products.GAMMA))
                {
                    mImgDrawerProduct.setImageResource(R.drawable.gamma_png);

                    mTextDrawerProduct.setText(R.string.product_gamma);
                }

                isCreated = true;

                // Registering twice is an error in EventBus, hence the check; from here on onEvent
                // receives posted Messages.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                // If the CAMERAING flag was left set, the screen goes straight to the event
                // fragment and skips connecting to Bluetooth.
                if (settings.getBoolean("CAMERAING", false)) {
                    mImageBtnReload.setVisibility(View.GONE);
                    mImageBtnReloadSmall.setVisibility(View.GONE);
                    mImageBtnShare.setVisibility(View.INVISIBLE);
                    mImageBtnShareSmall.setVisibility(View.INVISIBLE);
                    drawerPosition = DrawerMenuAdapter.PositionId.EVENT;
                    mIndicatorPager.setOnPageChangeListener(null);
                    mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mImageBtnShare.setVisibility(View.VISIBLE);
                    mImageBtnShareSmall.setVisibility(View.VISIBLE);
                    switchFragment(EventStartFragment.newInstance());
                } else {

                    BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter blueAdapter = manager.getAdapter();

                    // With Bluetooth on, the 30 s timeout and loading dialog start before
                    // connecting. Otherwise the system prompt is shown, and onActivityResult
                    // connects on RESULT_OK.
                    if (blueAdapter.isEnabled()) {

                        scheduleLoadingTimeout(30000);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = ProgressDialog.show(this, getString(R.string.bt_connect), getString(R.string.loading_data), true);
                        doConnectBTService();
                    } else {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, REQ_BT_ENABLE);
                    }
                }

            } else {
                return;
            }
        } catch (Exception ex) {
            // Any setup failure ends up on the event screen, with share visible and reload hidden,
            // the same state the CAMERAING branch sets.
            Log.e(TAG, "Main screen setup failed", ex);

            mImageBtnReload.setVisibility(View.GONE);
            mImageBtnReloadSmall.setVisibility(View.GONE);
            mImageBtnShare.setVisibility(View.INVISIBLE);
            mImageBtnShareSmall.setVisibility(View.INVISIBLE);
            drawerPosition = DrawerMenuAdapter.PositionId.EVENT;
            mIndicatorPager.setOnPageChangeListener(null);
            mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            mImageBtnShare.setVisibility(View.VISIBLE);
            mImageBtnShareSmall.setVisibility(View.VISIBLE);
            switchFragment(EventStartFragment.newInstance());

        }

        // Set after the try, so it runs even when setup failed, but not when onCreate returned
        // early for a missing account.
        mImageBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reload replaces the dialog and posts END_BT_LINK to drop the current link. It
                // then blocks this thread for 500 ms before checking the adapter and reconnecting.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.bt_connect), getString(R.string.loading_data), true);
                Message message= Message.obtain();
                message.what = Common.EventMsgId.MainThread.END_BT_LINK;
                EventBus.getDefault().post(message);
                BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter blueAdapter = manager.getAdapter();

                try{
                    Thread.sleep(500);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                if (blueAdapter.isEnabled()) {

                    scheduleLoadingTimeout(30000);
                    // A fresh connection object is used for each reconnect, so the last one is
                    // unbound first (it may not be bound yet) and onDestroy unbinds the latest.
                    unbindLastConnection();
                    mBTServiceConnection = new BTServiceConnection();
                    doConnectBTService();
                }else {
                    // With Bluetooth off, the new dialog is closed at once and the enable prompt
                    // shown instead.
                    progressDialog.dismiss();
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQ_BT_ENABLE);
                }
            }
        });



    }

    /**
     * Last drawer choice; onResume reconnects only on MAIN_BOARD, and the share button posts only
     * on EVENT.
     */
    private int drawerPosition = DrawerMenuAdapter.PositionId.MAIN_BOARD;
    /**
     * Guards the account and connection setup in onCreate so it runs once per activity instance.
     */
    private boolean isCreated = false;

    @Override
    public void onConfigurationChanged(Configuration conf) {
        if (conf.orientation == Configuration.ORIENTATION_UNDEFINED) {
        }
        super.onConfigurationChanged(conf);
    }



    @Override
    public void onActivityResult(int reqCode, int result, Intent intent) {
        // Only the enable-Bluetooth request is handled. A refusal is kept so that the onResume
        // right after it does not ask again; other request codes do nothing.
        switch(reqCode) {
            case REQ_BT_ENABLE:
                if(result == RESULT_OK) {
                    doConnectBTService();
                } else {
                    mBTEnableDeclined = true;
                }
                break;
        }
    }

    /** Cancels the last loading timer and schedules a new one; DismissDialogTask then hides the dialog. */
    private void scheduleLoadingTimeout(long delay) {
        if (mTimer != null) mTimer.cancel();
        // A daemon Timer does not keep the process alive. A cancelled Timer cannot schedule again,
        // so a new one is made each time; for example, 30000 dismisses after 30 s.
        mTimer = new Timer(true);
        mTimer.schedule(new DismissDialogTask(), delay);
    }

    /** unbindService throws for a connection that is not bound (yet); that is ignored. */
    private void unbindLastConnection() {
        try {
            unbindService(mBTServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * When the service is already started, it is bound straight away. Otherwise it is started with
     * a Messenger, and the bind happens on its SERVICE_START reply.
     */
    private void doConnectBTService(){
        Intent stubIntent = new Intent(MainActivity.this, BluetoothMainService.class);
        if(mServiceStarted){
            bindService(stubIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else{
            // The callback handler uses the calling thread's looper, the main thread here; the
            // service reports BT_CONNECTED, BT_NEW_DEVICE and SERVICE_START through the Messenger.
            Handler uiCallbackHandler = new Handler(new ActivityHandlerCallback());
            stubIntent.putExtra(BluetoothMainService.INTENT_UI_MESSENGER_KEY,new Messenger(uiCallbackHandler));
            startService(stubIntent);
        }
    }

    /**
     * The logo is made transparent and the built-in title hidden, because mToolbarTitle shows the
     * title. The navigation icon toggles the drawer instead of going up.
     */
    private void configToolBar(){
        this.mToolbarMain.setLogo(android.R.color.transparent);
        this.setSupportActionBar(mToolbarMain);
        mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
        mToolbarMain.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDrawer.isDrawerOpen(mDrawerLayoutRoot)){
                    mDrawer.closeDrawer(mDrawerLayoutRoot);
                }else{
                    mDrawer.openDrawer(mDrawerLayoutRoot);
                }
            }
        });
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Does nothing without a popup fragment. Otherwise it replaces the holder content with the
     * popup, slides it in and recolours the toolbar from the page's popup title and colour
     * entries.
     */
    @OnClick(R.id.but_expand)
    public void expandButOnClick(){

        if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
        {
            mToolbarTitle.setTextSize(14);
        }

        if (mCurrentPopupFragment != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.layout_main_fragment_holder, mCurrentPopupFragment);
            ft.commit();
            mFragmentHolder.startAnimation(mPopupAnimation);
            mFragmentHolder.setVisibility(View.VISIBLE);
            mIsPopup = true;


            int expandTitle = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_POPUP_TITLE_TEXT);
            mToolbarTitle.setText(expandTitle);

            int expandBarColor = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_POPUP_TOOL_BAR_COLOR);
            mToolbarMain.setBackgroundResource(expandBarColor);

            // Page 3 uses a yellow-on-dark scheme for title, menu icon and collapse arrow; every
            // other page uses white on the popup colour.
            if(pagerPosition == 3){
                mImgTopBarCollapse.setImageResource(R.drawable.swimzoom_down_btn);
                mToolbarTitle.setTextColor(0xFFFFFF58);
                mToolbarMain.setNavigationIcon(R.drawable.swimzoo_yellow_menu_btn);
                mImgTopBarSquare.setBackgroundColor(0xFF000058);
            }else{
                mImgTopBarCollapse.setImageResource(R.drawable.timebar_arrow_down);
                mToolbarTitle.setTextColor(Color.WHITE);
                mToolbarMain.setNavigationIcon(R.drawable.menu_white_btn);
                mImgTopBarSquare.setBackgroundColor(0xFFF5F5F5);
            }

            // The collapse target is clickable only while a popup is open; collapse and
            // switchFragment turn it off again.
            mButTopBarCollapse.setClickable(true);

            mImgTopBarCollapse.setVisibility(View.VISIBLE);
            mImageBtnReload.setVisibility(View.GONE);
            mImageBtnReloadSmall.setVisibility(View.GONE);
            mImgArrowUp.setVisibility(View.GONE);

        }
    }
    /**
     * Only an open popup is collapsed. The fragment is removed later by the exit animation's
     * listener, while the toolbar returns to the page's normal title and colours at once.
     */
    @OnClick(R.id.but_top_bar_collapse)
    public void collapseButOnClick(){

        if(mCurrentPopupFragment != null && mIsPopup){


            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
            {
                mToolbarTitle.setTextSize(22);
            }

            mFragmentHolder.startAnimation(mCollapseAnimation);
            mIsPopup = false;

            mImgTopBarSquare.setBackgroundColor(0xFFF5F5F5);
            int title = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_TITLE_TEXT);
            mToolbarTitle.setText(title);

            mToolbarMain.setBackgroundResource(R.color.toolbar_bg);
            mToolbarMain.setNavigationIcon(R.drawable.menubar_btn);
            mToolbarTitle.setTextColor(getResources().getColor(R.color.theme_light_blue));

            mButTopBarCollapse.setClickable(false);
            mImgTopBarCollapse.setVisibility(View.GONE);
            mImageBtnReload.setVisibility(View.VISIBLE);
            mImageBtnReloadSmall.setVisibility(View.VISIBLE);
        }


    }
    /**
     * Records which list a sub-screen came from, 0 for settings and 1 for activity goal, for the
     * big back button.
     */
    int backMode = 0;
    /**
     * Positions 0 to 2 open a settings sub-screen, removing the navigation icon and showing the
     * back buttons. Position 3 asks to change device, and any other position only sets backMode.
     */
    public void goToSetting(int position){
        backMode = 0;
        switch (position){
            case 0:

                mToolbarMain.setNavigationIcon(null);
                mImageBtnBack.setVisibility(View.VISIBLE);
                mImageBtnBackBig.setVisibility(View.VISIBLE);
                switchFragment(ProfileFragment.newInstance());
                break;

            case 1:

                mToolbarMain.setNavigationIcon(null);
                mImageBtnBack.setVisibility(View.VISIBLE);
                mImageBtnBackBig.setVisibility(View.VISIBLE);
                switchFragment(UnitFragment.newInstance());
                break;

            case 2:

                mToolbarMain.setNavigationIcon(null);
                mImageBtnBack.setVisibility(View.VISIBLE);
                mImageBtnBackBig.setVisibility(View.VISIBLE);
                switchFragment(VersionFragment.newInstance());
                break;

            case 3:

                // On OK the locator is stopped, the account's remembered address is removed, all
                // stored walk, sleep and run data is deleted, and the scanning screen is opened;
                // cancel does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.notice_change_device);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Message msg = Message.obtain();
                        msg.what = Common.EventMsgId.MainThread.STOP_LOCATOR;
                        EventBus.getDefault().post(msg);

                        SharedPreferences settings = MainActivity.this.getSharedPreferences(getString(R.string.app_name),
                                Context.MODE_PRIVATE);
                        settings.edit().remove(Common.SharedPrefKeys.HISTORY_DEVICE_ADDRESS+ settings.getString(Common.SharedPrefKeys.CURRENT_ACCOUNT_EMAIL,"")).commit();
                        Common.WalkDataDB.deleteAll();
                        Common.SleepIntervalDB.deleteAll();
                        Common.SleepDataDB.deleteAll();
                        Common.SleepDataDailyDB.deleteAll();
                        Common.RunIntervalDataDB.deleteAll();
                        Common.RunIntervalDB.deleteAll();

                        Intent intent = new Intent(MainActivity.this, BluetoothScanningActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();


                break;


        }
    }

    /**
     * Opens a goal sub-screen with the same back-button setup as goToSetting: position 0 opens
     * walk goal and 1 opens run reminder, and other positions only set backMode to 1.
     */
    public void goToActivityGoal(int position) {
        backMode = 1;
        switch (position){
            case 0:

                mToolbarMain.setNavigationIcon(null);
                mImageBtnBack.setVisibility(View.VISIBLE);
                mImageBtnBackBig.setVisibility(View.VISIBLE);
                switchFragment(WalkGoalFragment.newInstance());
                break;

            case 1:
                mToolbarMain.setNavigationIcon(null);
                mImageBtnBack.setVisibility(View.VISIBLE);
                mImageBtnBackBig.setVisibility(View.VISIBLE);
                switchFragment(RunReminderFragment.newInstance());
                break;
        }
    }


    /**
     * f must implement IFragmentInfoProvider. The cast comes first, so a fragment without it is
     * only logged and the screen stays unchanged. A successful switch closes the drawer and resets
     * popup state and toolbar colours.
     */
    private void switchFragment(Fragment f){
        try{
            IFragmentInfoProvider provider = (IFragmentInfoProvider)f;
            HashMap<Integer,Object> infoMap = provider.onAttachGetInfo();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.layout_main_fragment_holder, f);
            ft.commit();
            mFragmentHolder.setVisibility(View.VISIBLE);
            int title = (Integer)infoMap.get(IFragmentInfoProvider.INFO_TITLE_TEXT);
            mToolbarTitle.setText(title);

            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
            {
                mToolbarTitle.setTextSize(18);
            }


            mDrawer.closeDrawer(mDrawerLayoutRoot);

            mIsPopup = false;

            mToolbarMain.setBackgroundResource(R.color.toolbar_bg);
            mToolbarTitle.setTextColor(getResources().getColor(R.color.theme_light_blue));
            mButTopBarCollapse.setClickable(false);
            mImgTopBarCollapse.setVisibility(View.GONE);
        }catch(ClassCastException ex){
            Log.e(TAG, "Fragment seems not implement InfoProvider interface");
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        SharedPreferences settings = this.getSharedPreferences(getString(R.string.app_name),
                Context.MODE_PRIVATE);

        // isLapInfo is read and cleared in one step, so it suppresses only the next reconnect.
        boolean isLapInfo = settings.getBoolean("isLapInfo", false);
        settings.edit().putBoolean("isLapInfo",false).apply();/*一次播报*/
        // The declined flag is copied and cleared, so only the first onResume after a refusal
        // skips the prompt.
        boolean btEnableDeclined = mBTEnableDeclined;
        mBTEnableDeclined = false;

        // Reconnects only when a session has bound before, the main board is showing and no lap
        // info was pending. The 10 s timeout here is shorter than the 30 s used elsewhere.
        if(mBTStubSession != null && (drawerPosition==DrawerMenuAdapter.PositionId.MAIN_BOARD) && !isLapInfo){
            Message message = Message.obtain();
            message.what = Common.EventMsgId.MainThread.END_BT_LINK;
            EventBus.getDefault().post(message);
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter blueAdapter = manager.getAdapter();

            try{
                Thread.sleep(500);
            }catch (InterruptedException e){
                e.printStackTrace();
            }

            if(blueAdapter.isEnabled()){

                scheduleLoadingTimeout(10000);
                unbindLastConnection();
                mBTServiceConnection = new BTServiceConnection();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(this, getString(R.string.bt_connect), getString(R.string.loading_data), true);
                doConnectBTService();
            }else if(!btEnableDeclined){
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQ_BT_ENABLE);
            }
        }
    }

    /**
     * Both IFragmentInteraction methods are empty here: send ignores its input and get always
     * returns null.
     */
    @Override
    public void send(int what, Message data) {

    }

    @Override
    public Message get(int what) {
        return null;
    }

    /**
     * Receives every Message posted on EventBus after registration, including the ones this
     * activity posts itself; unknown ids fall to default.
     */
    public void onEvent(Message msg){

        switch (msg.what) {

            case Common.EventMsgId.MainThread.CHANGE_NAME:

                // The drawer name is reloaded from the database by the current account's email;
                // unique() expects at most one matching account.
                Account account = Common.AccountDB.queryBuilder().where(AccountDao.Properties.Email.eq(Common.CurrentAccount.getEmail())).unique();
                mTextDrawerAccountName.setText(account.getName());
                break;

            case Common.EventMsgId.MainThread.OPEN_MENU:
                if(mDrawer.isDrawerOpen(mDrawerLayoutRoot)){
                    mDrawer.closeDrawer(mDrawerLayoutRoot);
                }else{
                    mDrawer.openDrawer(mDrawerLayoutRoot);
                }
                break;

            case Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE:

                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                break;


            default:
                break;
        }
    }

    /**
     * Last page selected in the pager; page 3 picks the alternate colour scheme on expand.
     */
    private int pagerPosition = 0;

    @Override
    public void onDestroy(){
        // The timer is cancelled so DismissDialogTask cannot fire after the activity is gone, and
        // any dialog is dismissed.
        EventBus.getDefault().unregister(this);
        if (mTimer != null) mTimer.cancel();
        if (progressDialog != null) progressDialog.dismiss();
        // unbindService throws when nothing was bound yet; the locator service is stopped and the
        // kill broadcast sent even then.
        unbindLastConnection();
        try{
            Intent intent = new Intent(this, BluetoothLocatorService.class);
            stopService(intent);
            SharedPreferences settings = this.getSharedPreferences(getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            boolean isLocatorOn = settings.getBoolean(Common.SharedPrefKeys.IS_LOCATOR_ON, false);
            // The kill broadcast goes to BluetoothMainService only when the locator setting is
            // off; otherwise that service is left running.
            if (!isLocatorOn) {
                this.sendBroadcast(new Intent(BluetoothMainService.BROADCAST_ACTION_KILL_SERVICE));
            }
        }catch(Exception ex){
        }
        super.onDestroy();
    }

    /**
     * On connect the binder is cast to the session. If Bluetooth is already connected, a refresh
     * starts unless one is running; otherwise retrieveDevice starts the search.
     */
    private class BTServiceConnection implements ServiceConnection{

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBTStubSession = (IBluetoothSession)iBinder;
            if(mBTStubSession != null){
                Log.d(TAG, "Bluetooth Stub Service Session connected");

                if(mBTStubSession.isBluetoothConnected()){
                    Log.i(TAG, "BT already connected");
                    if(!BluetoothRefreshThread.isRefreshing()){
                        BluetoothRefreshThread.create(mBTStubSession, mHandler,
                                MainActivity.this, 0).start();
                    }
                }
                else{
                    // auto connect
                    Log.i(TAG, "Start Scanning");
                    mBTStubSession.retrieveDevice();
                }
            }
            else{
                Log.w(TAG, "Bluetooth Stub Service Session connected failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "Bluetooth Stub Service Session disconnected");
        }
    }

    /**
     * Handles replies sent through the Messenger given to the service and returns true for every
     * message, so none is passed on.
     */
    private class ActivityHandlerCallback implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case BluetoothMainService.MessageId.BT_CONNECTED:
                    Log.i(TAG, "enter BT CONNECTED MAIN");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Unlike the connected-on-bind path, this starts a refresh after a 200 ms
                    // pause without checking whether one is already running.
                    BluetoothRefreshThread.create(mBTStubSession, mHandler,
                            MainActivity.this, 0).start();
                    break;
                case BluetoothMainService.MessageId.BT_NEW_DEVICE:
                    if(mHistoryDeviceAddress != null){
                        // obj carries the scanned device and arg1 its index in the scan list. The
                        // index is passed back to select the device only when the address matches
                        // the remembered one.
                        BluetoothDevice newDevice = (BluetoothDevice) msg.obj;
                        if(newDevice.getAddress().equals(mHistoryDeviceAddress)){
                            Log.i(TAG, "Found history device");
                            int index = msg.arg1;
                            mBTStubSession.selectScannedDevice(index);
                        }
                    }
                    break;

                case BluetoothMainService.MessageId.SERVICE_START:
                    // The bind is posted to the main handler and uses whatever connection object
                    // is current when the post runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent stubIntent = new Intent(MainActivity.this, BluetoothMainService.class);
                            bindService(stubIntent, mBTServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    });
                    break;
            }

            return true;
        }
    }

    /**
     * Only page selection matters; the scroll callbacks are intentionally empty.
     */
    private class OnPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            try {
                // Each selection reloads the page's info map and popup fragment, so expand and
                // collapse always use the page last selected.
                pagerPosition = position;
                IFragmentInfoProvider provider = (IFragmentInfoProvider)mPagerAdapter.getItem(position);

                mCurrentFragmentInfo = provider.onAttachGetInfo();
                int title = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_TITLE_TEXT);
                mToolbarTitle.setText(title);

                if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) /* deutsch */
                {
                    mButExpand.setTextSize(14);

                    // Pages 0 to 2 each set the same 40 dp arrow margin; any other page keeps the
                    // margin already set.
                    if(position==0)
                    {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImgArrowUp.getLayoutParams();
                        params.leftMargin = (int)convertDpToPixel(40, MainActivity.this);
                        mImgArrowUp.setLayoutParams(params);
                    }else if(position == 1)
                    {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImgArrowUp.getLayoutParams();
                        params.leftMargin = (int)convertDpToPixel(40, MainActivity.this);
                        mImgArrowUp.setLayoutParams(params);
                    }else if(position == 2)
                    {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImgArrowUp.getLayoutParams();
                        params.leftMargin = (int)convertDpToPixel(40, MainActivity.this);
                        mImgArrowUp.setLayoutParams(params);
                    }

                }

                int expandButtonText = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT);
                mButExpand.setText(expandButtonText);

                int barColor = (Integer)mCurrentFragmentInfo.get(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR);
                mButExpand.setBackgroundResource(barColor);

                mCurrentPopupFragment = (Fragment)mCurrentFragmentInfo.get(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT);

                // Page 3 shows a yellow expand label with its own up-arrow; all other pages use
                // white text and the standard arrow.
                if(position == 3)
                {
                    mButExpand.setTextColor(0xFFFFFF58);
                    mImgArrowUp.setImageResource(R.drawable.swimzoom_up_btn);
                }else
                {
                    mButExpand.setTextColor(Color.WHITE);
                    mImgArrowUp.setImageResource(R.drawable.timebar_arrow_up);
                }

            } catch (ClassCastException ex) {
                Log.e(TAG, "Fragment seems not implement InfoProvider interface");
                ex.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }


}
