/*
 * Contract giving a row's title, subtitle, detail text and Item.
 */
package app.ui.model;

import app.ui.list.data.Item;

public interface RowModel {
    String getTitle();
    String getSubtitle();
    String getDetail();
    Item getItem();
}
