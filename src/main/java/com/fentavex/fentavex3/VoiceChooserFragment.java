/*
 * Lets the user pick a text-to-speech voice from an expandable list grouped by each voice's
 * sortPrefix. onCreateDialog reads the current voice id from the arguments, finds its index with
 * SpeechSynthesizer and builds the list through VoiceListAdapter. The adapter walks the voices in
 * order, starts a new group whenever the prefix changes and records the group and child of the
 * current voice. Tapping a child moves the radio check, maps the row back to its index in
 * voiceEntries through the stored dataPos string and reports that voice to the host activity.
 * Expanded groups, scroll position and the checked row are saved and restored across re-creation.
 */
package com.fentavex.fentavex3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.script.ChrPrefs;
import app.script.ResourceProvider;
import app.script.FentavexUtil;
import app.script.SpeechSynthesizer;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceChooserFragment extends DialogFragment {

    // To communicate selected object back to parent
    public interface OnVoiceChangedListener {
        void onVoiceSelected(SpeechSynthesizer.Voice2 voice);
    }

    /**
     * The host activity, cast in onAttach; it receives each voice the user taps.
     */
    private VoiceChooserFragment.OnVoiceChangedListener listener;

    /**
     * Group and child index of the checked radio row; they stay null until the adapter finds the
     * current voice, or when restored state has no checked row.
     */
    private Integer checkedGroup = null;
    private Integer checkedChild = null;
    /**
     * Backing lists handed to the adapter. The adapter's constructor fills them after calling
     * super, which works because the adapter holds these same list objects.
     */
    private List<Map<String, String>> groupNames = new ArrayList<>();
    private List<List<Map<String, String>>> childNames = new ArrayList<List<Map<String, String>>>();
    /**
     * Voices in adapter order; each row's dataPos value indexes into this array.
     */
    private SpeechSynthesizer.Voice2[] voiceEntries;
    private AppCompatActivity hostActivity;
    private ExpandableListView voiceList;
    private SimpleExpandableListAdapter voiceAdapter;

    private void populateVoices(int posSelected) {

        // Voices with equal prefixes must be next to each other here, or the grouping loop splits
        // one prefix into several groups.
        voiceEntries = ChrPrefs.instance.getVoices();

        voiceAdapter = new VoiceListAdapter(posSelected);
        voiceList.setAdapter(voiceAdapter);
        // checkedGroup was set by the adapter constructor, so the current voice's group opens and
        // its row is selected.
        voiceList.expandGroup(checkedGroup);
        voiceList.setSelectedChild(checkedGroup, checkedChild, true);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean[] groupsExpanded = savedInstanceState.getBooleanArray("groupsExpanded");
            int posFirstVisible = savedInstanceState.getInt("posFirstVisible", -1);

            if (groupsExpanded != null) {
                for (int i = 0; i < groupsExpanded.length; ++i) {
                    if (groupsExpanded[i]) {
                        voiceList.expandGroup(i);
                    }
                }
                // The scroll position is applied only after the groups are expanded, because flat
                // list positions depend on which groups are open.
                if (posFirstVisible >= 0) {
                    voiceList.setSelection(posFirstVisible);
                }
            }

            // Restored indices replace the ones the adapter found, so the check follows what the
            // user last tapped; -1 marks that no check was saved.
            checkedGroup = savedInstanceState.getInt("posCheckedGroup", -1);
            checkedChild = savedInstanceState.getInt("posCheckedChild", -1);
            if (checkedGroup == -1) {
                checkedGroup = null;
                checkedChild = null;
            }
        }
    }

    /////////////////////////////////////////////////////
    // EVENT PROCESSING
    /////////////////////////////////////////////////////

    // Save expanded groups, scroll position and checked voice
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Expansion is saved by group index, and restore expands the same indices, which assumes
        // the voice list and its grouping are unchanged.
        int nGroupCount = voiceList.getExpandableListAdapter().getGroupCount();
        boolean[] bGroupsExpanded = new boolean[nGroupCount];
        for (int i = 0; i < nGroupCount; ++i) {
            bGroupsExpanded[i] = voiceList.isGroupExpanded(i);
        }
        savedInstanceState.putBooleanArray("groupsExpanded", bGroupsExpanded);
        savedInstanceState.putInt("posFirstVisible", voiceList.getFirstVisiblePosition());
        // These keys are written only when a row is checked; restoreState reads -1 when the group
        // key is missing.
        if (checkedGroup != null) {
            savedInstanceState.putInt("posCheckedGroup", checkedGroup);
            savedInstanceState.putInt("posCheckedChild", checkedChild);
        }
    }

    @Override
    public void onStart() {
        // The scroll is posted to the list so it runs after layout, moving the view back toward
        // earlier rows from the selected one.
        super.onStart();

        // Hack to make required voice visible or close to it
        voiceList.post(() -> voiceList.scrollListBy(-240));

        AppHelper.showHintIfNeeded(getActivity(), getResources().getInteger(R.integer.hint_no_choose_tts_voice));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so selections can be sent to the host
            listener = (OnVoiceChangedListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnVoiceChangedListener");
        }
    }

    /////////////////////////////////////////////////////
    // INITIALISE
    /////////////////////////////////////////////////////

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hostActivity = (AppCompatActivity) getActivity();
        // Needs a host activity, plus arguments that carry the voice id under objectIdKey; require
        // stops otherwise.
        FentavexUtil.instance.require(hostActivity != null, "context is null");
        FentavexUtil.instance.require(getArguments() != null, "arguments is null");
        final String voiceID = getArguments().getString(AppHelper.instance.objectIdKey);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        LayoutInflater inflater = hostActivity.getLayoutInflater();

        voiceList = new ExpandableListView(hostActivity);

        // Updates the indices and redraws the rows so only the new radio is checked, then resolves
        // the voice by dataPos. For example, the third voice overall has dataPos "2" and maps to
        // voiceEntries[2].
        voiceList.setOnChildClickListener((ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> {
            checkedGroup = groupPosition;
            checkedChild = childPosition;
            voiceAdapter.notifyDataSetChanged();

            // Child map data contains POS of item in 'voiceEntries' list
            HashMap<String, String> itemMap = (HashMap<String, String>) voiceAdapter.getChild(groupPosition, childPosition);
            String strPos = itemMap.get("dataPos");
            FentavexUtil.instance.require(strPos != null, "POS not found in childMap");
            int nPos = Integer.parseInt(strPos);

            listener.onVoiceSelected(voiceEntries[nPos]);
            // Returning true marks the click as handled.
            return true;
        });

        AlertDialog dialog = builder.setView(voiceList).create();

        TextView customTitle = (TextView) inflater.inflate(R.layout.dialog_title, null);
        dialog.setCustomTitle(customTitle);
        customTitle.setText(ResourceProvider.instance.getString(R.string.chr_edit_choose_voice_title));

        // Index of the current voice; require fails if the id is unknown, because the adapter
        // needs it to place the check.
        Integer posSelected = SpeechSynthesizer.current.indexOfVoice(voiceID);
        FentavexUtil.instance.require(posSelected != null, "voiceCode not found");

        // Populate runs before restore so that restored expansion and the restored check override
        // the defaults.
        populateVoices(posSelected);
        restoreState(savedInstanceState);

        return dialog;
    }
    /////////////////////////////////////////////////////
    // EXPANDABLE LIST ADAPTER
    /////////////////////////////////////////////////////

    private class VoiceListAdapter extends SimpleExpandableListAdapter {
        List<Map<String, String>> currentChildren;

        /**
         * super receives the shared lists while they are still empty; the loop below fills them.
         */
        VoiceListAdapter(int posSelected) {
            super(hostActivity, groupNames,
                R.layout.dialog_list_group,
                new String[] { "name" },
                new int[] { android.R.id.text1 },
                childNames,
                R.layout.radio_list_item,
                new String[] { "name" },
                new int[] { R.id.child_text });

            // Group voices by prefix and find the selection path
            currentChildren = new ArrayList<>();
            {
                String strPrefix = null;
                for (int i = 0; i < voiceEntries.length; ++i) {
                    SpeechSynthesizer.Voice2 voice = voiceEntries[i];
                    // The first voice always starts a group because strPrefix begins as null. For
                    // example, prefixes A, A, B, B with posSelected 3 give groups A and B of two
                    // voices each, and checkedGroup 1 with checkedChild 1.
                    if (!voice.sortPrefix.equals(strPrefix)) {
                        // New group
                        Map<String, String> groupMap = new HashMap<>();
                        groupNames.add(groupMap);
                        groupMap.put("name", voice.sortPrefix);
                        currentChildren = new ArrayList<>();
                        childNames.add(currentChildren);
                        strPrefix = voice.sortPrefix;
                    }
                    Map<String, String> voiceMap = new HashMap<>();
                    currentChildren.add(voiceMap);
                    voiceMap.put("name", voice.displayName);
                    voiceMap.put("dataPos", Integer.toString(i));

                    // Find selection
                    if (i == posSelected) {
                        checkedGroup = groupNames.size() - 1;
                        checkedChild = currentChildren.size() - 1;
                    }
                }
            }
            // Fails when posSelected is outside the voice list.
            FentavexUtil.instance.require(checkedGroup != null, "posSelected not found in mDisplayVOices");
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            RadioButton radio = view.findViewById(R.id.radio);
            if (radio != null) {
                // Row views are recycled, so each bind sets the radio explicitly, and only the row
                // matching both checked indices shows as checked.
                radio.setChecked(checkedGroup == groupPosition && checkedChild == childPosition);
            }

            return view;
        }
    }

}
