package app.core;

/**
 * The user's rating of an assistant answer.
 */
public interface Feedback
{
    enum Rating { POSITIVE, NEUTRAL, NEGATIVE }
}
