/*
 * An AlertDialog built up by its Builder, which creates the dialog in its constructor and applies
 * each setter to it at once. create returns that same instance, so every create call on one
 * Builder gives the same dialog, and setters called after create still change it. setItems shows a
 * string array in its own ListView set as the dialog's view, and getListView is overridden to
 * return that list.
 */
package com.obvilor.myfiles.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * AlertDialog filled by its Builder. Title, icon and message can still be changed after it is
 * built. Items are shown in a ListView, and a click on one dismisses the dialog before the
 * listener hears which.
 */
public class CustomAlertDialog extends AlertDialog {
	/**
	 * Null until setItems, so getListView returns null for dialogs without items.
	 */
	private ListView mListView;

	protected CustomAlertDialog(Context context) {
		super(context);
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	public static class Builder {
		private final CustomAlertDialog mDialog;

		public Builder(Context context) {
			mDialog = new CustomAlertDialog(context);
		}

		public Builder setTitle(int titleId) {
			mDialog.setTitle(titleId);
			return this;
		}

		public Builder setIcon(int iconId) {
			mDialog.setIcon(iconId);
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mDialog.getContext().getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			mDialog.setMessage(message);
			return this;
		}

		public Builder setView(View view) {
			mDialog.setView(view);
			return this;
		}

		public Builder setItems(int itemsId, final DialogInterface.OnClickListener listener) {
			Context context = mDialog.getContext();
			// Each call makes a new list, and that list replaces any earlier one as the dialog's
			// view.
			mDialog.mListView = new ListView(context);
			mDialog.mListView.setAdapter(new ArrayAdapter<CharSequence>(context,
					android.R.layout.simple_list_item_1, context.getResources().getTextArray(itemsId)));
			mDialog.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog is dismissed before the listener runs, so the listener can show
					// another dialog, as MyFiles.control does for delete.
					mDialog.dismiss();
					listener.onClick(mDialog, position);
				}
			});
			// The list is the dialog's custom view, so a later setView replaces it.
			return setView(mDialog.mListView);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_POSITIVE, textId, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_NEGATIVE, textId, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(BUTTON_NEUTRAL, textId, listener);
		}

		private Builder setButton(int whichButton, int textId, DialogInterface.OnClickListener listener) {
			// A null listener still makes a working button; AlertDialog dismisses the dialog on a
			// button click.
			mDialog.setButton(whichButton, mDialog.getContext().getText(textId), listener);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mDialog.setCancelable(cancelable);
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			mDialog.setOnKeyListener(onKeyListener);
			return this;
		}

		public CustomAlertDialog create() {
			return mDialog;
		}
	}
}
