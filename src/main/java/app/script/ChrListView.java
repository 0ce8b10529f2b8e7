/*
 * Display operations the character list presenter drives: instructions, the add dialog, row
 * updates and line selection.
 */
package app.script;

import java.util.ArrayList;

public interface ChrListView extends ListView2
{
    void hideInstructions();

    void showInstruction(String text, boolean showKeepGoing, boolean showStop);

    void showAddDialog();

    void updateItem(int position, ChrRecord record);

    void selectLine(int scriptId, int chrId);

    void showItems(ArrayList<ChrRecord> items);
}
