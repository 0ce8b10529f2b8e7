package app.core;

/**
 * Holds the one assistant repository, created on first use (after the app has launched).
 */
public class AssistantRegistry
{
    public static final AssistantRepository repository = new AssistantRepository();
}
