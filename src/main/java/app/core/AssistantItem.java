package app.core;

/**
 * One assistant card: a question asked or the answer given to it, with the answer's rating (null
 * until rated).
 */
public class AssistantItem
{
    public final long id;
    public final ItemType type;
    public final int color;
    public final CharSequence text;
    public Feedback.Rating rating;

    AssistantItem(long id, ItemType type, int color, CharSequence text)
    {
        this.id = id;
        this.type = type;
        this.color = color;
        this.text = text;
    }
}
