/*
 * Bottom-menu host activity with four tabs: Find shows no fragment, while each of the other three
 * shows one fragment in R.id.fragment_content, created the first time it is needed. A subclass
 * calls initBaseControls after setting a layout that holds the menu views. That call binds the
 * views, restores the tab saved by onSaveInstanceState, reconnects fragments the FragmentManager
 * recreated, and installs the click handlers. Switching tabs hides the current fragment and shows
 * or adds the target in one synchronously committed transaction, so tab fragments persist while
 * hidden. The back key is routed by the shown fragment and can end in a two-press exit.
 */
package com.midato.dictionary.view.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.dictionary.R;
import com.midato.dictionary.util.ToastUtil;
import com.midato.dictionary.view.frags.DuilianFragment;
import com.midato.dictionary.view.frags.ShiciFragment;
import com.midato.dictionary.view.frags.ZitieWebviewFragment;

public class BaseMenuActivity extends AppCompatActivity {
    private static final String KEY_CURRENT_TAB = "BaseMenuActivity.currentTab";

    /**
     * Tab indices are stored in the bundle under KEY_CURRENT_TAB and drive switchToTab,
     * highlightTab and getOrCreateTabFragment; Find has no fragment of its own.
     */
    private static final int TAB_FIND = 0;
    private static final int TAB_JIZI = 1;
    private static final int TAB_DUILIAN = 2;
    private static final int TAB_ZITIE = 3;

    View layMenuFind;
    View layMenuJizi;
    View layMenuDuilian;
    View layMenuZitie;
    ImageView imgMenuFind;
    ImageView imgMenuJizi;
    ImageView imgMenuDuilian;
    ImageView imgMenuZitie;
    TextView txtMenuFind;
    TextView txtMenuJizi;
    TextView txtMenuDuilian;
    TextView txtMenuZitie;

    /**
     * Each tab fragment is created only while its field is null, or is bound from restored state,
     * and is afterwards only hidden and shown.
     */
    private Fragment mJiziFragment;
    private Fragment mDuilianFragment;
    private Fragment mZitieFragment;
    /**
     * Fragment of the shown tab; null while Find is shown or before any switch.
     */
    private Fragment mCurrentFragment;
    private int mCurrentTab = TAB_FIND;
    /**
     * Time of the last exit prompt; starting at 0 means the first back press always prompts.
     */
    private long mExitTime = 0;
    protected Context context;

    int selectedColor = Color.parseColor("#19B4EA");//点选颜色
    int unSelectedColor = Color.parseColor("#888888");//未选中颜色

    public Context getContext()
    {
        return this.context;
    }

    /**
     * The cast uses the context field, which this class assigns only through setContext;
     * handleExit's toast reads the same field.
     */
    public Activity getActivity() { return (Activity)context; }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Fragment getCurrentFragment() { return mCurrentFragment; }

    /**
     * Must run after a content view holding every menu id has been set, since each lookup uses
     * findViewById. The views are bound before handleRestoredFragment because it calls
     * highlightTab.
     */
    protected void initBaseControls(Bundle savedInstanceState) {
        layMenuFind = findViewById(R.id.layMenuFind);
        layMenuJizi = findViewById(R.id.layMenuJizi);
        layMenuDuilian = findViewById(R.id.layMenuDuilian);
        layMenuZitie = findViewById(R.id.layMenuZitie);

        imgMenuFind = findViewById(R.id.imgMenuFind);
        imgMenuJizi = findViewById(R.id.imgMenuJizi);
        imgMenuDuilian = findViewById(R.id.imgMenuDuilian);
        imgMenuZitie = findViewById(R.id.imgMenuZitie);

        txtMenuFind = findViewById(R.id.txtMenuFind);
        txtMenuJizi = findViewById(R.id.txtMenuJizi);
        txtMenuDuilian = findViewById(R.id.txtMenuDuilian);
        txtMenuZitie = findViewById(R.id.txtMenuZitie);

        // On a fresh start the bundle is null and the tab stays Find.
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, TAB_FIND);
        }
        handleRestoredFragment(savedInstanceState);

        layMenuFind.setOnClickListener(v -> {
            switchToTab(TAB_FIND);
        });

        layMenuJizi.setOnClickListener(v ->{
            switchToTab(TAB_JIZI);
        });

        layMenuDuilian.setOnClickListener(v ->{
            switchToTab(TAB_DUILIAN);
        });

        layMenuZitie.setOnClickListener(v ->{
            switchToTab(TAB_ZITIE);
        });
    }

    private void handleRestoredFragment(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Restored tab fragments left hidden are bound to their fields, so a later switch to their
        // tab shows them again. The one left visible was the shown tab, and is handled below.
        Fragment restoredFragment = null;
        for (Fragment f : fragmentManager.getFragments()) {
            if (f.isHidden()) {
                if (f instanceof ShiciFragment) mJiziFragment = f;
                else if (f instanceof DuilianFragment) mDuilianFragment = f;
                else if (f instanceof ZitieWebviewFragment) mZitieFragment = f;
            } else if (f instanceof ShiciFragment || f instanceof DuilianFragment || f instanceof ZitieWebviewFragment) {
                restoredFragment = f;
            }
        }
        // No visible tab fragment was found: either a fresh start or Find was shown, so only the
        // highlight needs setting.
        if (restoredFragment == null) {
            highlightTab(TAB_FIND);
            return;
        }

        // The saved tab is Find, yet a tab fragment is still visible. It is removed at once so
        // that no fragment is shown, matching mCurrentFragment being null for Find.
        if (mCurrentTab == TAB_FIND) {
            fragmentManager.beginTransaction()
                    .remove(restoredFragment)
                    .commitNowAllowingStateLoss();
            highlightTab(TAB_FIND);
            return;
        }

        // The visible fragment's type decides the tab, overriding the saved value. For example, a
        // visible DuilianFragment gives TAB_DUILIAN (2) whatever the bundle held.
        mCurrentFragment = restoredFragment;
        if (restoredFragment instanceof ShiciFragment) {
            mJiziFragment = restoredFragment;
            mCurrentTab = TAB_JIZI;
        } else if (restoredFragment instanceof DuilianFragment) {
            mDuilianFragment = restoredFragment;
            mCurrentTab = TAB_DUILIAN;
        } else if (restoredFragment instanceof ZitieWebviewFragment) {
            mZitieFragment = restoredFragment;
            mCurrentTab = TAB_ZITIE;
        }
        highlightTab(mCurrentTab);
    }

    private void switchToTab(int tabIndex) {
        // Re-tapping the shown fragment tab does nothing. On Find, mCurrentFragment is null, so a
        // re-tap still runs and commits a transaction that hides and adds nothing.
        if (mCurrentTab == tabIndex && mCurrentFragment != null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The outgoing fragment is hidden, not removed, so its view and state survive for the next
        // visit.
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }

        // The target's add or show joins the same transaction as the hide, so both change in one
        // commit. For example, going from Jizi to Duilian the first time hides Jizi and adds a new
        // DuilianFragment.
        mCurrentFragment = getOrCreateTabFragment(tabIndex, transaction);
        mCurrentTab = tabIndex;
        // Fields and highlight are updated before the commit; because the commit is synchronous,
        // the FragmentManager matches these fields once the method returns.
        highlightTab(tabIndex);

        // Commit tab switches synchronously.
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Returns the fragment for tabIndex and queues its add (first use) or show into the caller's
     * transaction. Find and unknown indices return null and queue nothing.
     */
    private Fragment getOrCreateTabFragment(int tabIndex, FragmentTransaction transaction) {
        switch (tabIndex) {
            case TAB_FIND:
                return null;
            case TAB_JIZI:
                if (mJiziFragment == null) {
                    mJiziFragment = new ShiciFragment();
                    transaction.add(R.id.fragment_content, mJiziFragment);
                } else {
                    transaction.show(mJiziFragment);
                }
                return mJiziFragment;
            case TAB_DUILIAN:
                if (mDuilianFragment == null) {
                    mDuilianFragment = new DuilianFragment();
                    transaction.add(R.id.fragment_content, mDuilianFragment);
                } else {
                    transaction.show(mDuilianFragment);
                }
                return mDuilianFragment;
            case TAB_ZITIE:
                if (mZitieFragment == null) {
                    mZitieFragment = new ZitieWebviewFragment();
                    transaction.add(R.id.fragment_content, mZitieFragment);
                } else {
                    transaction.show(mZitieFragment);
                }
                return mZitieFragment;
            default:
                return null;
        }
    }

    /**
     * Greys all four entries through resetColor, then tints the chosen one; an index outside 0 to
     * 3 leaves all of them grey.
     */
    private void highlightTab(int tabIndex) {
        resetColor();
        switch (tabIndex) {
            case TAB_FIND:
                imgMenuFind.setImageTintList(ColorStateList.valueOf(selectedColor));
                txtMenuFind.setTextColor(selectedColor);
                break;
            case TAB_JIZI:
                imgMenuJizi.setImageTintList(ColorStateList.valueOf(selectedColor));
                txtMenuJizi.setTextColor(selectedColor);
                break;
            case TAB_DUILIAN:
                imgMenuDuilian.setImageTintList(ColorStateList.valueOf(selectedColor));
                txtMenuDuilian.setTextColor(selectedColor);
                break;
            case TAB_ZITIE:
                imgMenuZitie.setImageTintList(ColorStateList.valueOf(selectedColor));
                txtMenuZitie.setTextColor(selectedColor);
                break;
        }
    }

    private void resetColor()
    {
        imgMenuFind.setImageTintList(ColorStateList.valueOf(unSelectedColor));
        txtMenuFind.setTextColor(unSelectedColor);
        imgMenuJizi.setImageTintList(ColorStateList.valueOf(unSelectedColor));
        txtMenuJizi.setTextColor(unSelectedColor);
        imgMenuDuilian.setImageTintList(ColorStateList.valueOf(unSelectedColor));
        txtMenuDuilian.setTextColor(unSelectedColor);
        imgMenuZitie.setImageTintList(ColorStateList.valueOf(unSelectedColor));
        txtMenuZitie.setTextColor(unSelectedColor);
    }

    /**
     * Back presses are acted on for ACTION_DOWN only, so the matching ACTION_UP reaches super.
     * With ZitieWebviewFragment shown, web history is stepped back before any exit. With
     * ShiciFragment shown and getIsGen true, its alert is shown instead of exiting.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mCurrentFragment instanceof ZitieWebviewFragment) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                ZitieWebviewFragment wf = (ZitieWebviewFragment) mCurrentFragment;
                if (wf.webView.canGoBack()) {
                    wf.webView.goBack();
                    return true;
                }

                return handleExit();
            }
            return super.dispatchKeyEvent(event);
        } else if (mCurrentFragment instanceof ShiciFragment) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                ShiciFragment sf = (ShiciFragment) mCurrentFragment;
                if (sf.getIsGen() == true) {
                    sf.showBackAlert();
                    return true;
                }
                return handleExit();
            }
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleExit();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so that initBaseControls can read the tab when the activity is
        // recreated.
        outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
    }

    /**
     * Two presses within 3000 ms finish the activity. For example, a press at t=10000 ms prompts
     * and stores 10000; a press at 12000 differs by 2000 and finishes, while one at 14000 differs
     * by 4000 and prompts again. Always returns true, so the key is consumed.
     */
    private boolean handleExit() {
        if (System.currentTimeMillis() - mExitTime > 3000) {
            ToastUtil.shortToast(context, "再按一次退出程序");
            mExitTime = System.currentTimeMillis();
            return true;
        }

        finish();
        return true;
    }

}
