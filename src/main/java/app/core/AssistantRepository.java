package app.core;

import android.content.res.Resources;

import app.assistant.AnswerService;
import app.script.ResourceProvider;
import app.script.TutorialLibrary;

import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the assistant's questions and answers, with their ratings, for the run. Each question is
 * answered by the answer service from the app's own help texts: tips, hints and tutorial cards.
 * Items are only appended, so an item's id is its position.
 */
public class AssistantRepository
{
    private final ArrayList<AssistantItem> items = new ArrayList<>();
    private ArrayList<String> helpTexts;
    private AssistantView view;

    /**
     * Attaches the screen and has it show the items kept so far.
     */
    public void setView(AssistantView view)
    {
        this.view = view;
        view.onReloadRequested();
    }

    public void pause()
    {
        view = null;
    }

    public int itemCount()
    {
        return items.size();
    }

    public AssistantItem getItem(int position)
    {
        return items.get(position);
    }

    public void setRating(int position, Feedback.Rating rating)
    {
        items.get(position).rating = rating;
        if (view != null) view.onItemUpdated(position);
    }

    public void submit(String question)
    {
        items.add(new AssistantItem(items.size(), ItemType.QUESTION,
                ResourceProvider.instance.getColor(ResourceProvider.ColorRole.lineBgSelf), question));
        String answer = AnswerService.answer(question, getHelpTexts());
        items.add(new AssistantItem(items.size(), ItemType.ANSWER,
                ((ResourceResolver) ResourceProvider.instance).getThemeAttrColor(R.attr.dialog_bg_color),
                answer != null ? answer : ResourceProvider.instance.getString(R.string.assistant_no_answer)));
        if (view != null)
        {
            view.onClearRequested();
            view.onReloadRequested();
        }
    }

    private ArrayList<String> getHelpTexts()
    {
        if (helpTexts == null)
        {
            Resources resources = MyApp.instance.getResources();
            helpTexts = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.tips)));
            helpTexts.addAll(Arrays.asList(resources.getStringArray(R.array.hints)));
            for (TutorialLibrary.TutorialCategory category : TutorialLibrary.instance.getCategories())
                for (TutorialLibrary.Tutorial tutorial : category.getTutorials())
                    for (int i = 0; i < tutorial.getCardCount(); i++) helpTexts.add(tutorial.getCard(i).text);
        }
        return helpTexts;
    }
}
