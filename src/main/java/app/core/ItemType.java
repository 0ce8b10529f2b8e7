package app.core;

/**
 * Kind of an assistant card; the ordinal is the adapter's view type.
 */
public enum ItemType { QUESTION, ANSWER }
