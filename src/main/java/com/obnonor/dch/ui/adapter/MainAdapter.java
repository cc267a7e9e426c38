/*
 * Drives the main screen's circular pager over three fragments (group list, device list, policy
 * list) and builds the left side drawer menu. The constructor creates the drawer from the settings
 * layout, attaches one shared click listener to its menu items, then creates the fragments once,
 * and getFragmentAt hands out those same instances. The scroll state reported through the
 * page-change callback limits scrollToNextPage to moving only while the pager is idle.
 * openLeftSide fills the drawer header from a user-profile copy and collapses the third-party
 * sublist before opening the drawer.
 */
package com.obnonor.dch.ui.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.navdrawer.SimpleSideDrawer;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.ui.JazzyViewPager;
import com.obnonor.dch.ui.activity.AboutActivity;
import com.obnonor.dch.ui.activity.IftttDetailActivity;
import com.obnonor.dch.ui.activity.UserProfileActivity;
import com.obnonor.dch.ui.config.activity.SetupDeviceMainActivity;
import com.obnonor.dch.ui.fragment.DeviceListFragment;
import com.obnonor.dch.ui.fragment.GroupListFragment;
import com.obnonor.dch.ui.fragment.PolicyListFragment;
import com.obnonor.dch.ui.nest.activity.NestDeviceListActivity;
import com.obnonor.dch.ui.nest.activity.NestLoginActivity;
import com.obnonor.dch.weave.activity.GoogleWeaveDeviceListActivity;
import com.obnonor.dch.user.MDUserProfile;
import com.obnonor.lib.utils.DialogUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.nest.NestManager;
import com.tobishiba.circularviewpager.library.BaseCircularPagerAdapter;
import com.tobishiba.circularviewpager.library.CircularPagerHandler;

import java.util.Arrays;
import java.util.List;

import org.cylatro.utils.NetWorkUtils;

public class MainAdapter extends BaseCircularPagerAdapter implements ViewPager.OnPageChangeListener {
    private static final String TAG = "MainAdapter";

    /**
     * Sizes the fragment array and is returned by getRealCount, so fragment positions run from 0
     * to 2.
     */
    private static final int NUM_FRAGMENTS = 3;
    SimpleSideDrawer mSlidingMenu;

    Activity mActivity;
    CircularPagerHandler circularViewPagerHandler;
    JazzyViewPager mPager;
    private Fragment[] mFragmentList;
    /**
     * Starts idle so scrollToNextPage works before any scroll event arrives.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public MainAdapter(Activity activity, FragmentManager fragmentManager, JazzyViewPager pager) {
        super(fragmentManager, pager);

        this.mActivity = activity;
        this.mPager = pager;
        mSlidingMenu = new SimpleSideDrawer(activity);
        mSlidingMenu.setLeftBehindContentView(R.layout.activity_setting);
        initialSlidingMenuComponent();

        prepareFragments();
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
        LogUtil.d(TAG, "Scroll state changed " + scrollState);
        mScrollState = scrollState;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    private void initialSlidingMenuComponent() {
        // Every id has to exist in the activity_setting layout on the drawer, since findViewById's
        // result is used without a null check.
        List<Integer> idsNeedClickedListener = Arrays.asList(R.id.sidemenu_user_profile, R.id.sidemenu_add_device,
                R.id.sidemenu_about, R.id.sidemenu_ifttt, R.id.sidemenu_3rd, R.id.sidemenu_nest, R.id.sidemenu_weave);
        for (Integer id : idsNeedClickedListener) {
            // onMenuItemClickedListener is set by a field initializer, which Java runs right after
            // super(), so it is already non-null when this loop attaches it.
            mSlidingMenu.findViewById(id).setOnClickListener(onMenuItemClickedListener);
        }
    }

    private View.OnClickListener onMenuItemClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sidemenu_user_profile:
                    UserProfileActivity.go(mActivity);
                    break;
                case R.id.sidemenu_add_device:
                    // Adding a device needs a Wi-Fi connection; without one only an alert is shown
                    // and no screen opens.
                    if (NetWorkUtils.isWifiConnect(mActivity)) {
                        SetupDeviceMainActivity.go(mActivity);
                    } else {
                        DialogUtil.alert(mActivity, R.string.no_wifi_connect_msg, R.string.ok);
                    }
                    break;
                case R.id.sidemenu_ifttt:
                    IftttDetailActivity.go(mActivity);
                    break;
                case R.id.sidemenu_3rd:
                    // The sublist toggles on its current visibility: VISIBLE closes it, and GONE
                    // or INVISIBLE opens it.
                    boolean showList = mSlidingMenu.findViewById(R.id.sidemenu_3rd_list_content).getVisibility() != View.VISIBLE;
                    showOrClose3rdContent(showList);
                    break;
                case R.id.sidemenu_nest:
                    // A stored Nest token goes straight to the device list; without one the login
                    // screen opens.
                    if (NestManager.getInstance().hasToken()) NestDeviceListActivity.go(mActivity);
                    else NestLoginActivity.go(mActivity);
                    break;
                case R.id.sidemenu_weave:
                    GoogleWeaveDeviceListActivity.go(mActivity);
                    break;
                case R.id.sidemenu_about:
                    AboutActivity.go(mActivity);
                    break;
            }
        }
    };

    private void showOrClose3rdContent(boolean doShow) {
        View thirdPartListContent = mSlidingMenu.findViewById(R.id.sidemenu_3rd_list_content);
        ImageView thirdPartListArrow = (ImageView) mSlidingMenu.findViewById(R.id.sidemenu_3rd_arrow);

        if (doShow) {
            thirdPartListContent.setVisibility(View.VISIBLE);
            thirdPartListArrow.setImageResource(R.drawable.detail_3rd_opened);
        } else {
            thirdPartListContent.setVisibility(View.GONE);
            thirdPartListArrow.setImageResource(R.drawable.detail_3rd_closed);
        }
    }

    private void prepareFragments() {
        mFragmentList = new Fragment[NUM_FRAGMENTS];
        // Array order is page order, so real position 0 is the group list.
        mFragmentList[0] = new GroupListFragment();
        mFragmentList[1] = new DeviceListFragment();
        mFragmentList[2] = new PolicyListFragment();
    }

    public void openLeftSide() {
        TextView name = (TextView) mSlidingMenu.findViewById(R.id.user_name);
        TextView email = (TextView) mSlidingMenu.findViewById(R.id.user_email);
        ImageView userPicture = (ImageView) mSlidingMenu.findViewById(R.id.user_picture);


        // Get fresh user copy everytime
        MDManager manager = MDManager.getInstance();
        MDUserProfile profile = manager.getUserProfileCopy();

        profile.showPictureOnImageView(mActivity, userPicture);

        String fullName = profile.getFullName();
        name.setText(fullName);

        String emailName = profile.getEmail();
        email.setText(emailName);

        // The third-party sublist always starts collapsed when the drawer opens, whatever state it
        // was in when the drawer last closed.
        showOrClose3rdContent(false);
        mSlidingMenu.openLeftSide();
    }

    public void closeLeftSide() {
        // Closing is skipped when the drawer is already closed.
        if (!mSlidingMenu.isClosed()) {
            mSlidingMenu.closeLeftSide();
        }
    }

    @Override
    protected Fragment getFragmentAt(int realPosition, int totalItemCount) {

        LogUtil.d(TAG, "Get fragment at " + realPosition + ", " + totalItemCount);
        // realPosition indexes the array directly, so it must lie in 0..NUM_FRAGMENTS-1, and each
        // call returns the same fragment instance.
        return this.mFragmentList[realPosition];

    }

    @Override
    public int getRealCount() {
        return NUM_FRAGMENTS;
    }

    public void scrollToNextPage() {
        // A call while dragging or settling does nothing and is not queued; getNextItem comes from
        // the circular base adapter, and true animates the move.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mPager.setCurrentItem(this.getNextItem(), true);
            LogUtil.d(TAG, "setCurrentItem: " + mPager.getCurrentItem());
        }
    }
}
