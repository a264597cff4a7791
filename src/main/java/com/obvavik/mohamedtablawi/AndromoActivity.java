package com.obvavik.mohamedtablawi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the subclass's content, shows or hides the action bar (the
 * toolbar), decides whether it shows Up, hands the toolbar's colours to the subclass once its views
 * exist, and asks for the delayed ad load after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent screen can be reached: one of the class names from its
     * getParentClassNamesArray() names another activity declared in the app. The answer is kept
     * per activity class and navigation style, since neither changes while the app runs.
     */
    public static class ParentChecker
    {
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(Activity activity, String navigationStyle)
        {
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean reachable = answers.get(key);
            if (reachable == null)
            {
                reachable = findParent(activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }

        private static String findParent(Activity activity)
        {
            if (!(activity instanceof AndromoActivity))
            {
                return null;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                if (className.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not declared in this app: not a parent that can be started
                }
            }
            return null;
        }
    }

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the activity's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the subclass's views exist, with the toolbar's colour and a dark secondary
     * colour; -1 stands for a colour that is not known (there is no header image to take a
     * palette from, so the second is always -1).
     */
    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int secondaryColorDark);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called on the main thread once the activity's start (create, start, resume) has run.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                actionBar.show();
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        onToolbarSwatchReady(ScreenUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
        else
        {
            setTitle(titleId);
        }
    }

    /**
     * Ends onCreateOptionsMenu(Menu) for a subclass that has inflated its items with inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
