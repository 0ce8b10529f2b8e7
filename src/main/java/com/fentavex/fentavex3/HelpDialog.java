/*
 * Offers three help entry points (a tutorial list, a forum link and a support email), both as a
 * three-row dialog list and as menu items through handleMenuItem. Both paths share the static
 * helpers showTutorials and sendEmail. TutorialListFragment builds an expandable list from
 * TutorialLibrary, with categories as groups and their tutorials as children. Tapping a child
 * opens a TutorialDialogFragment with that tutorial's id. The fragment also saves and restores
 * which groups were expanded and the first visible row across recreation.
 */
package com.fentavex.fentavex3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.script.TutorialLibrary;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpDialog extends AlertDialog
{
	private final ArrayAdapter<String> adapter;
	private final LayoutInflater inflater = getLayoutInflater();
	/**
	 * Row positions of the three actions in the adapter, used by the click handler to tell which
	 * row was tapped.
	 */
	private final int tutorialIndex, forumIndex, emailIndex;

	HelpDialog(AppCompatActivity parent)
	{
		super(parent);

		View dialogTitle = inflater.inflate(R.layout.dialog_title, null);
		this.setCustomTitle(dialogTitle);

		((TextView) dialogTitle).setText(ResourceProvider.instance.getString3(R.string.main_btn_help));

		ListView listView = new ListView(parent);

		adapter = new ArrayAdapter<>(parent, R.layout.dialog_list_item);
		listView.setAdapter(adapter);
		// Each index is taken as the count just before its add, so the rows get positions 0, 1 and
		// 2 in insertion order.
		tutorialIndex = adapter.getCount();
		adapter.add(ResourceProvider.instance.getString3(R.string.tutorial_list_title));
		forumIndex = adapter.getCount();
		adapter.add(ResourceProvider.instance.getString3(R.string.menu_help_forum));
		emailIndex = adapter.getCount();
		adapter.add(ResourceProvider.instance.getString3(R.string.menu_help_email));

		listView.setOnItemClickListener((parent1, view, position, id) ->
		{
			if (position == tutorialIndex)
			{
				FentavexUtil.instance.writeTrace("Tutorial");
				showTutorials(parent);
			}
			else if (position == forumIndex)
			{
				FentavexUtil.instance.writeTrace("Forum");
				AppHelper.openForum(parent);
			}
			else if (position == emailIndex)
			{
				FentavexUtil.instance.writeTrace("Email");
				sendEmail(parent);
			}
			// The dialog closes after any row click, including one that matches none of the three
			// indexes.
			HelpDialog.this.dismiss();
		});

		this.setView(listView);
	}

	/**
	 * Returns true only for the three help menu ids, and false for any other item so the caller
	 * can keep handling it.
	 */
	public static boolean handleMenuItem(AppCompatActivity parent, MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.menu_help_tutorials)
		{
			showTutorials(parent);
			return true;
		}

		if (itemId == R.id.menu_help_forum)
		{
			AppHelper.openForum(parent);
			return true;
		}

		if (itemId == R.id.menu_help_email)
		{
			sendEmail(parent);
			return true;
		}

		return false;
	}

	private static void sendEmail(Context parent)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle email.
		Uri uri = Uri.fromParts("mailto", "support@helpdesk.example", null);
		intent.setData(uri);
		// The subject string is formatted with the platform name and the app's version text.
		intent.putExtra(Intent.EXTRA_SUBJECT,
				parent.getString(R.string.send_email_subject,
						"Android", FentavexUtil.instance.versionText()));
		intent.putExtra(Intent.EXTRA_TEXT, parent.getString(R.string.send_email_body));
		parent.startActivity(Intent.createChooser(intent, parent.getString(R.string.send_email_title)));
	}

	private static void showTutorials(AppCompatActivity parent)
	{
		DialogFragment ft = new TutorialListFragment();
		// The tag identifies this fragment in the activity's fragment manager.
		ft.show(parent.getSupportFragmentManager(), "tutorialListFragment");
	}

	public static class TutorialListFragment extends DialogFragment
	{
		ExpandableListView listView;
		/**
		 * Categories are fetched once, when the fragment object is constructed.
		 */
		TutorialLibrary.TutorialCategory[] groups = TutorialLibrary.instance.getCategories();
		/**
		 * Parallel to groups. The child click handler indexes it by group and child position to
		 * find the tapped tutorial's id.
		 */
		ArrayList<TutorialLibrary.Tutorial[]> childrenByGroup = new ArrayList<>();

		private ExpandableListAdapter createAdapter(Context context)
		{
			for (TutorialLibrary.TutorialCategory category : groups)
			{
				// The click handler relies on these arrays listing tutorials in the same order as
				// category.getTutorials(), which builds the visible rows below.
				childrenByGroup.add(TutorialLibrary.instance.getCategoryTutorials(category.id));
			}

			// One key feeds each row's name into text1 of both the group and the child layouts.
			final String NAME = "NAME";

			List<Map<String, String>> groupData = new ArrayList<>();
			List<List<Map<String, String>>> childData = new ArrayList<>();

			for (TutorialLibrary.TutorialCategory category : groups)
			{
				Map<String, String> groupRow = new HashMap<>();
				groupData.add(groupRow);
				groupRow.put(NAME, category.name);

				List<Map<String, String>> children = new ArrayList<>();
				for (TutorialLibrary.Tutorial tutorial : category.getTutorials())
				{
					Map<String, String> childRow = new HashMap<>();
					children.add(childRow);
					childRow.put(NAME, tutorial.name);
				}
				childData.add(children);
			}

			return new SimpleExpandableListAdapter(
					context,
					groupData, R.layout.dialog_list_group, new String[]{NAME},
					new int[]{android.R.id.text1},

					childData,
					R.layout.dialog_list_item,
					new String[]{NAME},
					new int[]{android.R.id.text1});
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			// Relies on listView having been created in onCreateDialog.
			int groupCount = listView.getExpandableListAdapter().getGroupCount();
			boolean[] groupsExpanded = new boolean[groupCount];
			for (int i = 0; i < groupCount; ++i)
			{
				groupsExpanded[i] = listView.isGroupExpanded(i);
			}
			// These keys must match the ones read back in restoreExpandedState.
			outState.putBooleanArray("groupsExpanded", groupsExpanded);
			outState.putInt("firstVisiblePos", listView.getFirstVisiblePosition());
		}

		void restoreExpandedState(Bundle savedInstanceState)
		{
			if (savedInstanceState != null)
			{
				boolean[] groupsExpanded = savedInstanceState.getBooleanArray("groupsExpanded");
				// A default of -1 marks a missing position, and the check below then skips
				// scrolling.
				int firstVisiblePos = savedInstanceState.getInt("firstVisiblePos", -1);
				if (groupsExpanded != null)
				{
					for (int ii = 0; ii < groupsExpanded.length; ++ii)
						if (groupsExpanded[ii])
							listView.expandGroup(ii);
					if (firstVisiblePos >= 0)
					{
						listView.setSelection(firstVisiblePos);
					}
				}
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final AppCompatActivity activity = (AppCompatActivity) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			// Get the layout inflater
			LayoutInflater inflater = activity.getLayoutInflater();
			listView = new ExpandableListView(activity);
			listView.setAdapter(createAdapter(activity));

			listView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) ->
			{
				TutorialDialogFragment newFragment = new TutorialDialogFragment();
				Bundle args = new Bundle();
				// The receiving fragment reads the tutorial id under the "ID" key.
				args.putInt("ID", childrenByGroup.get(groupPosition)[childPosition].id);
				newFragment.setArguments(args);
				newFragment.show(activity.getSupportFragmentManager(), "tutorialDialogFragment");
				// Returning true marks the child click as handled.
				return true;
			});

			AlertDialog alertDialog = builder.setView(listView).create();

			View dialogTitle = inflater.inflate(R.layout.dialog_title, null);
			alertDialog.setCustomTitle(dialogTitle);

			((TextView) dialogTitle).setText(ResourceProvider.instance.getString3(R.string.tutorial_list_title));
			// Runs after the adapter is set, because expandGroup needs the adapter's groups to
			// exist.
			restoreExpandedState(savedInstanceState);
			return alertDialog;
		}
	}
}
