/*
 * Shows a question-and-answer conversation held in a shared repository as a scrolling list, lets
 * the user submit new entries, rate answers and pinch to resize the text. On resume the activity
 * registers itself as the repository's view, and the repository then drives the screen through the
 * view callbacks, each of which wraps its widget work in runOnUiThread so it may be called from
 * any thread. A reload copies every repository item into the adapter's list, while a single-item
 * update replaces one entry of that list in place, so a reload has to come first. Text size is
 * read from preferences on resume, changed by pinch gestures and written back on pause only if it
 * changed.
 */
package com.fentavex.fentavex3;

import app.core.AssistantItem;
import app.core.AssistantRegistry;
import app.core.AssistantRepository;
import app.core.AssistantView;
import app.core.Feedback;
import app.core.ItemType;
import app.core.PreferencesAndroid;
import app.script.AppPreferences;
import app.script.FentavexUtil;
import app.script.ResourceProvider;
import app.view.binding.ActivityAssistantBinding;
import app.view.binding.ItemAssistantBinding;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Objects;

public class AssistantActivity extends BaseActivity
        implements AssistantView, MyRecyclerView.ScaleListener {
    AssistantRepository repository;
    MyRecyclerView recyclerView;
    private ItemAdapter adapter;
    ActivityAssistantBinding binding;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.anim_no_change,R.anim.slide_top_down);
    }

    public void onBtnRatingClick(View view) {
        // The tag is the view holder that bind stored on each rating button, so its current
        // adapter position identifies which item is being rated; a view with any other id does
        // nothing.
        int position = ((ItemAdapter.ItemViewHolder)view.getTag()).getAdapterPosition();

        if (view.getId() == R.id.positive_button) {
            repository.setRating(position, Feedback.Rating.POSITIVE);
        } else if (view.getId() == R.id.neutral_button) {
            repository.setRating(position, Feedback.Rating.NEUTRAL);
        } else if (view.getId() == R.id.negative_button) {
            repository.setRating(position, Feedback.Rating.NEGATIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FentavexUtil.instance.writeTrace("AssistantActivity.onCreate entered");

        MyApp.instance.launch();
        repository = AssistantRegistry.repository;

        binding = ActivityAssistantBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(getResources().getString(R.string.assistant_title));
        // requireNonNull throws if the theme provides no action bar, since the up arrow is needed
        // for the home handling below.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        recyclerView = binding.recyclerView;
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setInterfaceDelegate(this);
        binding.submitButton.setOnClickListener(view -> submitEntry(view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added to the menu; returning true still lets it be shown.
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it gets the same slide-down transition as the
        // back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only a size changed since the last resume is written, rounded to an int, so 16.6 is
        // stored as 17.
        if (pendingSave) {
            AppPreferences.instance.putInt(
                    ResourceProvider.instance.getString3(R.string.json_filemenu_category_general),
                    Math.round(textSize));
            pendingSave = false;
        }
        // The size is saved before the repository is paused.
        repository.pause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to 15 when nothing is stored; applyTextSize clamps the value to the 10 to 35
        // range.
        applyTextSize(((PreferencesAndroid) AppPreferences.instance).getIntOr(
                ResourceProvider.instance.getString3(R.string.json_filemenu_category_general),
                15));
        // Applying the loaded value sets pendingSave, so it is cleared here to avoid writing the
        // same value back on pause.
        pendingSave = false;
        FentavexUtil.instance.writeTrace("AssistantActivity.onResume Entered");
        // Registering as the view comes last, so repository callbacks only arrive once the text
        // size is already set.
        repository.setView(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppHelper.trackScreenView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logScreenName(this);
    }

    @Override
    public void setControlsEnabled(boolean recyclerViewEnabled, boolean bottomControlsEnabled) {
        runOnUiThread(() -> setInputEnabled(recyclerViewEnabled, bottomControlsEnabled));
    }

    @Override
    public void onPinchScale(float scale) {
        // Only half of the pinch change is applied: a scale of 1.2 turns a size of 20 into 20 *
        // 1.1 = 22, and a scale of 0.8 turns it into 18.
        applyTextSize(textSize * (1 + (scale - 1) / 2));
    }

    @Override
    public void onClearRequested() {
        runOnUiThread(() -> clearInput());
    }

    @Override
    public void onReloadRequested() {
        runOnUiThread(() -> refreshAndScrollToEnd());
    }

    @Override
    public void onItemUpdated(int position) {
        runOnUiThread(() -> updateItem(position));
    }

    /**
     * Holds a plain list of AssistantItem objects that stays null until the first reload, so the
     * count is 0 until then.
     */
    class ItemAdapter extends RecyclerView.Adapter {
        ArrayList items;

        ItemAdapter() {
            // Stable ids come from each item's id field, so that id has to stay the same for the
            // same entry across reloads.
            setHasStableIds(true);
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return ((AssistantItem)items.get(position)).id;
        }

        @Override
        public int getItemViewType(int position) {
            // The type's ordinal is used as the view type, but onCreateViewHolder inflates the
            // same layout whatever the type.
            return ((AssistantItem)items.get(position)).type.ordinal();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder ivh = (ItemViewHolder)holder;
            ivh.bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemAssistantBinding binding = ItemAssistantBinding.inflate(getLayoutInflater(), parent, false);
            return new ItemViewHolder(binding);
        }

        class ItemViewHolder extends SwipeMenuCallback.MenuViewHolder {
            ItemAssistantBinding binding;

            ItemViewHolder(ItemAssistantBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            void bind(int position) {
                // Guards against binding a position past the end of the current list.
                FentavexUtil.instance.check(position < items.size(),
                        "position:" + position + " >= items.size():" + items.size());
                AssistantItem item = (AssistantItem)items.get(position);
                // The tag lets applyTextSize find this holder from the list's child views.
                itemView.setTag(this);
                binding.card.setBackground(new ListItemStateDrawable(
                        AssistantActivity.this,
                        item.color, item.color));
                int textColor = ResourceProvider.instance.getColor(ResourceProvider.ColorRole.textDefault);

                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams)binding.card.getLayoutParams();
                // Both margins are reset first because a recycled holder may still carry a margin
                // from a different item type.
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);

                int margin = (int)getResources().getDimension(R.dimen.answerMargin);
                String question = item.type == ItemType.QUESTION
                        ? getString(R.string.question_word)
                        : getString(R.string.answer_word);
                binding.questionText.setText(question);
                binding.questionText.setTextSize(textSize);

                binding.contentText.setTextColor(textColor);
                binding.contentText.setText(item.text);
                binding.contentText.setTextSize(textSize);

                // Only answers show the rating row; a filled icon marks the chosen rating and
                // outlined icons mark the others.
                binding.ratingRow.setVisibility(item.type == ItemType.ANSWER
                        ? View.VISIBLE : View.GONE);
                if (item.type == ItemType.ANSWER) {
                    binding.negativeButton.setImageDrawable(ContextCompat.getDrawable(AssistantActivity.this,
                            item.rating == Feedback.Rating.NEGATIVE
                                    ? R.drawable.ic_baseline_thumb_down_primary
                                    : R.drawable.ic_outline_thumb_down_primary));
                    binding.neutralButton.setImageDrawable(ContextCompat.getDrawable(AssistantActivity.this,
                            item.rating == Feedback.Rating.NEUTRAL
                                    ? R.drawable.ic_baseline_circle_primary
                                    : R.drawable.ic_outline_circle_primary));
                    binding.positiveButton.setImageDrawable(ContextCompat.getDrawable(AssistantActivity.this,
                            item.rating == Feedback.Rating.POSITIVE
                                    ? R.drawable.ic_baseline_thumb_up_primary
                                    : R.drawable.ic_outline_thumb_up_primary));
                    // These tags are what onBtnRatingClick reads to find the rated position.
                    binding.negativeButton.setTag(this);
                    binding.neutralButton.setTag(this);
                    binding.positiveButton.setTag(this);
                }

                // questions are indented from the start, answers from the end
                switch (item.type) {
                    case QUESTION:
                        layoutParams.setMarginStart(margin);
                        break;
                    case ANSWER:
                        layoutParams.setMarginEnd(margin);
                        break;
                }
                // Setting the params again and requesting layout makes the changed margins take
                // effect on a recycled view.
                binding.card.setLayoutParams(layoutParams);
                binding.card.requestLayout();
            }
        }
    }

    private void refreshAndScrollToEnd() {
        // Builds a fresh list from every repository item, then scrolls to the last one so the
        // newest entry is visible.
        ArrayList items = new ArrayList();

        for (int i=0; i<repository.itemCount(); i++) {
            items.add(repository.getItem(i));
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(items.size() - 1);
    }

    private void submitEntry(View view) {
        String entry = binding.entryField.getText().toString().trim();
        // Blank or whitespace-only input is ignored; the field is not cleared here but only when
        // the repository calls onClearRequested.
        if (entry.equals("")) return;
        repository.submit(entry);
    }

// begin textSize
    float textSize;
    /**
     * Set when textSize changes after a resume, so that onPause knows to persist it.
     */
    boolean pendingSave;

    private void applyTextSize(float d) {
        // Clamps to 10 to 35, so 40 becomes 35 and 8 becomes 10; a size equal to the current one
        // returns early and leaves pendingSave untouched.
        d = Math.max(10.0f, Math.min(d, 35.0f));
        if (d == textSize) return;
        textSize = d;
        pendingSave = true;

        // Only attached children are resized here; views bound later pick up the new size because
        // bind reads textSize.
        for (int childIndex=0; childIndex<recyclerView.getChildCount(); childIndex++) {
            ViewGroup container = (ViewGroup)recyclerView.getChildAt(childIndex);
            if (container == null) continue;
            // Children without a holder tag are skipped.
            if (container.getTag() instanceof ItemAdapter.ItemViewHolder) {
                ItemAdapter.ItemViewHolder viewHolder = (ItemAdapter.ItemViewHolder)container.getTag();
                viewHolder.binding.questionText.setTextSize(textSize);
                viewHolder.binding.contentText.setTextSize(textSize);
            }
        }
    }
// end textSize

    private void clearInput() {
        binding.entryField.setText("");
    }

    private void setInputEnabled(
            boolean recyclerViewEnabled,
            boolean inputEnabled) {
        // The list and the bottom entry controls are enabled separately, so the list can stay
        // usable while input is disabled.
        recyclerView.setEnabled(recyclerViewEnabled);
        binding.entryField.setEnabled(inputEnabled);
        binding.submitButton.setEnabled(inputEnabled);
    }

    private void updateItem(int position) {
        AssistantItem item = repository.getItem(position);
        // Replaces the entry in the adapter's list in place, so a reload must have filled that
        // list first and the position must lie inside it, otherwise set throws.
        adapter.items.set(position, item);
        adapter.notifyItemChanged(position);
    }
}
