/*
 * Settings screen whose preference widgets only mirror values held in a private SharedPreferences
 * store named "myfiles_settings", under keys of its own. onCreate finds the widgets, fills the
 * root-node choices and marks the multi-select entries. updateState copies the stored values into
 * the widgets, and onResume forces a full copy. List and multi-choice edits reach
 * onPreferenceChange, which writes the store and refuses the widget's own save. Checkbox taps are
 * written in onPreferenceTreeClick, and sort order is written by a dialog.
 */
package com.obvilor.myfiles.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.obvilor.myfiles.App;
import com.obvilor.myfiles.R;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.custom.MultiChoice;
import com.obvilor.myfiles.utils.Utils;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private static final String KEY_SHOW_HIDDEN_FILES = "key_show_hidden_files";
    private static final String KEY_SHOW_FOLDER_LIST = "key_show_folder_list";
    private static final String KEY_SHOW_THUMBNAIL_LIST = "key_show_thumbnail_list";
    private static final String KEY_SORT_STYLE = "key_sort_style";
    private static final String KEY_RUN_SPEED = "key_run_speed";
    private static final String KEY_ROOT_NODE = "key_root_node";
    private static final String KEY_SEARCH_MODE = "key_search_mode";
    private static final String KEY_CLEAR_CACHE_ON_EXIT = "key_clear_cache_on_exit";
    private static final String KEY_ABOUT = "key_about";
    private CheckBoxPreference mShowHiddenFiles;
    private CheckBoxPreference mShowFolderList;
    private MultiChoice mShowThumbnailList;
    private ListPreference mSpeed;
    private ListPreference mRootNode;
    private MultiChoice mSearchMode;
    private CheckBoxPreference mClearCacheOnExit;
    private Preference mSortStyle;
    private PreferenceScreen mAbout;
    private AlertDialog mDialogSortStyle;
    private Dialog mDialogAbout;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every read and write in this screen goes through this store, not the framework's default
        // preferences for the XML keys.
        mSharedPreferences = getSharedPreferences("myfiles_settings", MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings);

        mShowHiddenFiles = (CheckBoxPreference) findPreference(KEY_SHOW_HIDDEN_FILES);
        mShowFolderList = (CheckBoxPreference) findPreference(KEY_SHOW_FOLDER_LIST);
        mShowThumbnailList = (MultiChoice) findPreference(KEY_SHOW_THUMBNAIL_LIST);
        // The stored "|"-joined list decides which thumbnail entries start out checked; with
        // nothing stored, the apk, image and video entries are checked.
        String defThumb = getStringValue("myfiles_show_thumb_list", "apk|image|video");
        mShowThumbnailList.setCheckedEntries(defThumb);
        mShowThumbnailList.setOnPreferenceChangeListener(this);

        mSortStyle = findPreference(KEY_SORT_STYLE);
        mSpeed = (ListPreference) findPreference(KEY_RUN_SPEED);
        mSpeed.setOnPreferenceChangeListener(this);
        mRootNode = (ListPreference) findPreference(KEY_ROOT_NODE);

        // The storage paths returned here are appended after the built-in root choices. When there
        // are none, the XML entries are kept and only the values are replaced.
        String[] storages = Utils.getStoragePath(this, new String[] { "/", Utils.LONG_SDCARD_PATH});
        if (storages != null && storages.length > 0) {
            String[] defaults = getResources().getStringArray(R.array.root_node_entries);
            String[] entries = new String[storages.length + defaults.length];
            String[] values = new String[storages.length + defaults.length];

            for (int i = 0; i < defaults.length; i++) {
                entries[i] = defaults[i];
            }

            // The first two values pair with the first two built-in labels. Each detected storage
            // takes the slot after the built-ins.
            values[0] = "/";
            values[1] = Utils.LONG_SDCARD_PATH;
            for (int j = 0; j < storages.length; j++) {
                values[defaults.length + j] = storages[j];
                // The label number is the slot index. With two built-ins and two storages, the
                // labels end in 2 and 3.
                String name = getResources().getString(R.string.settings_storage_name) + (defaults.length + j);
                entries[defaults.length + j] = name;
            }
            mRootNode.setEntries(entries);
            mRootNode.setEntryValues(values);
        } else {
            mRootNode.setEntryValues(new String[] {
                    "/", Utils.LONG_SDCARD_PATH
            });
        }
        mRootNode.setOnPreferenceChangeListener(this);

        mSearchMode = (MultiChoice) findPreference(KEY_SEARCH_MODE);
        String defMode = getStringValue("myfiles_search_mode", ",");
        mSearchMode.setCheckedEntries(defMode);
        mSearchMode.setOnPreferenceChangeListener(this);
        mClearCacheOnExit = (CheckBoxPreference) findPreference(KEY_CLEAR_CACHE_ON_EXIT);
        mAbout = (PreferenceScreen) findPreference(KEY_ABOUT);
    }


    @Override
    protected void onStart() {
        // The app-wide current activity is updated when this screen becomes visible, including on
        // return from another screen.
        App.mCurActivity = this;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        App.mCurActivity = this;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Forcing the update reloads every widget from the store, so values written elsewhere
        // while the screen was hidden show up.
        updateState(true);
        super.onResume();
    }

    /**
     * Each widget is overwritten only when it differs from the store, unless force is set. The
     * checkbox defaults are false for hidden files and clear cache, and true for the folder list.
     */
    private void updateState(boolean force) {
        boolean showHidden = getBooleanValueFalse("myfiles_show_hidden_files");
        if (showHidden != mShowHiddenFiles.isChecked() || force) {
            mShowHiddenFiles.setChecked(showHidden);
        }
        boolean showFolder = getBooleanValueTrue("myfiles_show_folder_list");
        if (showFolder != mShowFolderList.isChecked() || force) {
            mShowFolderList.setChecked(showFolder);
        }
        // The run speed defaults to "2" and the root node to Utils.VALUE_SDCARD_NODE when nothing
        // is stored yet.
        String speed = getStringValue("myfiles_run_speed", "2");
        if (!speed.equals(mSpeed.getValue()) || force) {
            mSpeed.setValue(speed);
        }
        String root = getStringValue("myfiles_root_node", Utils.VALUE_SDCARD_NODE);
        if (!root.equals(mRootNode.getValue()) || force) {
            mRootNode.setValue(root);
        }
        String searchMode = getStringValue("myfiles_search_mode", "");
        if (!searchMode.equals(mSearchMode.getValue()) || force) {
            mSearchMode.setValue(searchMode);
        }
        boolean clearCount = getBooleanValueFalse("myfiles_clear_cache");
        if (clearCount != mClearCacheOnExit.isChecked() || force) {
            mClearCacheOnExit.setChecked(clearCount);
        }
    }

    private boolean getBooleanValueFalse(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    private boolean getBooleanValueTrue(String key) {
        return mSharedPreferences.getBoolean(key, true);
    }

    private void setBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the value is on disk before updateState reads it back.
        editor.commit();
    }

    private void setIntValue(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private String getStringValue(String key, String defValue) {
        return mSharedPreferences.getString(key, defValue).toString();
    }

    private void setStringValue(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        String key = preference.getKey();
        // Each handled key copies the new value as text into its matching store key. Other keys
        // fall through and only trigger a refresh.
        if (KEY_SHOW_THUMBNAIL_LIST.equals(key)) {
            setStringValue("myfiles_show_thumb_list", objValue.toString());
        } else if (KEY_ROOT_NODE.equals(key)) {
            setStringValue("myfiles_root_node",objValue.toString());
        } else if (KEY_SEARCH_MODE.equals(key)) {
            setStringValue("myfiles_search_mode",objValue.toString());
        } else if (KEY_RUN_SPEED.equals(key)) {
            setStringValue("myfiles_run_speed",objValue.toString());
        }
        // Returning false stops the framework from saving into the widget itself. The refresh just
        // before it then pulls the stored value into the widget, which keeps the store as the one
        // source.
        updateState(false);
        return false;
    }

    private void showSortStyleDialog() {
        // The stored index selects the checked sort entry, defaulting to folders first. Picking an
        // entry saves it at once, without waiting for a button.
        int style = mSharedPreferences.getInt("myfiles_sort_style", Utils.FOLDER_AT_TOP);
        mDialogSortStyle = new AlertDialog.Builder(this).setTitle(R.string.settings_sort_title).setSingleChoiceItems(R.array.sort_entries, style, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setIntValue("myfiles_sort_style", which);
            }
        }).setPositiveButton(R.string.settings_sort_des, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setIntValue("myfiles_asc_des_sort", Utils.DES_SORT);
            }
        }).setNegativeButton(R.string.settings_sort_asc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setIntValue("myfiles_asc_des_sort", Utils.ASC_SORT);
            }
        }).create();
        // The dialog is rebuilt on every tap, so the showing check only guards the new instance.
        if (mDialogSortStyle != null) {
            if (!mDialogSortStyle.isShowing())
                mDialogSortStyle.show();
        }
    }


    private void showAboutDialog(){
        mDialogAbout = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.settings_about).setCancelable(false).setMessage(R.string.our_info)
                .setPositiveButton(R.string.our_home, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Utils.openAppList(Settings.this, "Example Studio");
                    }
                })
                .setNeutralButton(R.string.our_gifts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the stored package for the rating page and falls back to a fixed
                        // package name when none is stored.
                        String pkgName=getStringValue("recommend_uri", "");
                        if(pkgName==null || pkgName.length()==0){
                            pkgName = "com.penguin.simple.tangram";
                        }
                        Utils.openAppRating(Settings.this,pkgName,"setting");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        if (mDialogAbout != null) {
            if (!mDialogAbout.isShowing())
                mDialogAbout.show();
        }
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mSortStyle) {
            showSortStyleDialog();
        } else if (preference == mShowHiddenFiles) {
            // By the time this runs the checkbox has already toggled, so isChecked gives the new
            // state to store.
            setBooleanValue("myfiles_show_hidden_files", mShowHiddenFiles.isChecked());
        } else if (preference == mShowFolderList) {
            setBooleanValue("myfiles_show_folder_list", mShowFolderList.isChecked());
        } else if (preference == mClearCacheOnExit) {
            setBooleanValue("myfiles_clear_cache", mClearCacheOnExit.isChecked());
        } else if (preference == mAbout) {
            showAboutDialog();
        }
        // Refreshes after the write so the widgets match the store again before the framework
        // handles the click.
        updateState(false);
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
