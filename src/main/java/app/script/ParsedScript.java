package app.script;

import java.util.ArrayList;

/**
 * A script as read from a file, before it becomes a UIScript: its name, its characters (heading,
 * action, other and unassigned first, then the speakers in order of first appearance) and its
 * lines, each naming its character by index.
 */
public class ParsedScript {
    public String name;
    public ArrayList<ScriptCharacter> characters = new ArrayList<>();
    public ArrayList<TextLine> lines = new ArrayList<>();

    /**
     * Index of the character with this name, ignoring case as character names do in a script.
     * Throws when there is none.
     */
    public int findCharacter(String name) throws DataException {
        for (int i = 0; i < characters.size(); i++)
            if (characters.get(i).name.equalsIgnoreCase(name)) return i;
        throw new DataException("Character not found: " + name);
    }
}
